package com.rennonex.asodfiaweradfzsdfs;

final class Audio283107$18 implements Runnable {
	final Audio283107 this$0;
	final AudioItem item;
	
	Audio283107$18(	Audio283107 audio283107, 
					AudioItem audioitem1) { 
		this$0 = audio283107;
		item = audioitem1;
	}
	
	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description, leaving all other track
		// fields empty.
		this$0.removeDialog(3);
		this$0.stopRefreshAnimation();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.refreshPlaylistView();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		
	} // END run
	
} // END class Audio283107$18
