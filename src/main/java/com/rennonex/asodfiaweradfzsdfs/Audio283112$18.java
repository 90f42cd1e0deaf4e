package com.rennonex.asodfiaweradfzsdfs;

/**
 * Shows dialog 2 for the audio item without looked-up track info. Artist, album, year and
 * shoutcast stay blank.
 */
final class Audio283112$18 implements Runnable {
	final Audio283112 this$0;
	final AudioItem val$audioItem;

	Audio283112$18(Audio283112 audio284112, AudioItem audioitem) {
		this$0 = audio284112;
		val$audioItem = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.hideRefreshAction();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.updateSetupList();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
