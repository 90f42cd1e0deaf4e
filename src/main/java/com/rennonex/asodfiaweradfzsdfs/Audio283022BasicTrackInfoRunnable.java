/*
 * Fallback Runnable for Audio283022 that opens the track info dialog with only the item's title
 * and description when no tag details can be had. It stops the refresh animation, blanks the other
 * fields, redraws the list and marks the dialog as showing.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283022BasicTrackInfoRunnable implements Runnable {
	final Audio283022 owner;
	final AudioItem item;
	
	Audio283022BasicTrackInfoRunnable(Audio283022 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
    	// Same display path as the lookup result, but with no details: only title and description
    	// are filled.
    	owner.removeDialog(AudioPlaylistScreen.DIALOG_GETTING_TRACK_INFO);
		owner.stopRefreshAnimation();
		owner.prepareTrackInfoDialog();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.refreshList();
		owner.showingTrackInfo = true;
		
		owner.showDialog(AudioPlaylistScreen.DIALOG_TRACK_INFO);
	}
}
