package com.rennonex.asodfiaweradfzsdfs;

final class AudioTrackInfoTask implements Runnable {
	
	final Audio283095 activity;
	final AudioItem audioItem;
	
	AudioTrackInfoTask(Audio283095 activity, AudioItem item) {
		this.activity = activity;
		this.audioItem = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio283095.access$5100(activity);
		Audio283095.access$5300(activity);
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Audio283095.access$4900(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
