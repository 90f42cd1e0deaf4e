package com.rennonex.asodfiaweradfzsdfs;

final class Audio283107BasicTrackInfoRunnable implements Runnable {
	final Audio283107 activity;
	final AudioItem item;
	
	Audio283107BasicTrackInfoRunnable(	Audio283107 activity, 
					AudioItem item) { 
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description, leaving all other track
		// fields empty.
		activity.removeDialog(3);
		activity.stopRefreshAnimation();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshPlaylistView();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		
	} // END run
	
} // END class Audio283107BasicTrackInfoRunnable
