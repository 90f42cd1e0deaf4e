package com.rennonex.asodfiaweradfzsdfs;

final class Audio283107TrackInfoListener implements TrackInfoListener {
	final Audio283107 activity;
	final AudioItem item;
	
	Audio283107TrackInfoListener(Audio283107 activity, AudioItem item) { 
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		// Dialog 3 is removed before dialog 2 is shown with the item's track info.
		activity.removeDialog(3);
		activity.stopRefreshAnimation();
		activity.trackInfoTitle = item.title;
		// A null info leaves artist, album and year empty rather than null.
		if(info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshPlaylistView();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		
		activity.showDialog(2);
		
	} // END onTrackInfo
	
	
} // END class Audio283107TrackInfoListener
