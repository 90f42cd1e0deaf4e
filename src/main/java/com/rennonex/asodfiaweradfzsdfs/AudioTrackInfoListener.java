package com.rennonex.asodfiaweradfzsdfs;

final class AudioTrackInfoListener implements TrackInfoListener {
	
	final Audio283095 activity;
	final AudioItem audioItem;
	
	AudioTrackInfoListener(Audio283095 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio283095.access$5100(activity);
		activity.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Audio283095.access$4900(activity);
		activity.showingTrackInfo = true;
		Audio283095.access$5300(activity);
		activity.showDialog(2);
	}
	
}
