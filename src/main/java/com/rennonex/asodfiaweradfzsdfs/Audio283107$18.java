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
		Audio283107.access$5100(this$0);
		Audio283107.access$5300(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio283107.access$4900(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		
	} // END run
	
} // END class Audio283107$18
