package com.rennonex.asodfiaweradfzsdfs;

final class Audio283112TrackInfoListener implements TrackInfoListener {
	final Audio283112 activity;
	final AudioItem item;

	Audio283112TrackInfoListener(Audio283112 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Removes dialog 3, fills the track-info fields and then shows dialog 2.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.hideRefreshAction();
		activity.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blank. Title and description always come
		// from the audio item.
		if (info != null) {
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
		activity.updateSetupList();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
