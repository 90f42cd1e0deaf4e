package com.rennonex.asodfiaweradfzsdfs;

final class Audio283107$17 implements TrackInfoListener {
	final Audio283107 this$0;
	final AudioItem item;
	
	Audio283107$17(Audio283107 audio283107, AudioItem audioitem1) { 
		this$0 = audio283107;
		item = audioitem1;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		
		// Dialog 3 is removed before dialog 2 is shown with the item's track info.
		this$0.removeDialog(3);
		this$0.stopRefreshAnimation();
		this$0.trackInfoTitle = item.title;
		// A null trackinfo leaves artist, album and year empty rather than null.
		if(trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.refreshPlaylistView();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		
		this$0.showDialog(2);
		
	} // END onTrackInfo
	
	
} // END class Audio283107$17
