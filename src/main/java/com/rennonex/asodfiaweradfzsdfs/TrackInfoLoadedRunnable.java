/*
 * Shows track info for one AudioItem using only its title and description, clearing the artist,
 * album, year and shoutcast fields, then refreshes the view and shows dialog 2.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class TrackInfoLoadedRunnable implements Runnable {
	final Audio283091 owner;
	final AudioItem item;

	TrackInfoLoadedRunnable(Audio283091 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		// Called before the fields below are set, whereas AudioInfoLoadedCallback calls it after
		// setting them.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshPlaylistView();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
