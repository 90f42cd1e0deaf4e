package com.rennonex.asodfiaweradfzsdfs;

/**
 * Shows dialog 2 for the audio item without looked-up track info. Artist, album, year and
 * shoutcast stay blank.
 */
final class Audio283112BasicTrackInfoRunnable implements Runnable {
	final Audio283112 activity;
	final AudioItem item;

	Audio283112BasicTrackInfoRunnable(Audio283112 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.hideRefreshAction();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateSetupList();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
