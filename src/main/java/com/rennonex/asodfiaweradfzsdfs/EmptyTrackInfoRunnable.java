/*
 * A Runnable that shows the track info dialog for an item with no fetched details, using only the
 * item's title and description and blanking the other fields.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class EmptyTrackInfoRunnable implements Runnable {
	final Audio283041 owner;
	final AudioItem item;
	
	EmptyTrackInfoRunnable(Audio283041 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio283041.GET_TRACK_INFO_DIALOG);
		owner.hideRefreshItem();
		owner.prepareTrackInfoDialog();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistAdapter();
	
		// Set before showDialog, so the flag is already true when the dialog appears.
		owner.showingTrackInfo = true;
		owner.showDialog(Audio283041.TRACK_INFO_DIALOG);
	}
}
