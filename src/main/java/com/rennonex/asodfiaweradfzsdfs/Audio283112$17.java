package com.rennonex.asodfiaweradfzsdfs;

final class Audio283112$17 implements TrackInfoListener {
	final Audio283112 this$0;
	final AudioItem val$audioItem;

	Audio283112$17(Audio283112 audio284112, AudioItem audioitem) {
		this$0 = audio284112;
		val$audioItem = audioitem;
	}

	/**
	 * Removes dialog 3, fills the track-info fields and then shows dialog 2.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.hideRefreshAction();
		this$0.trackInfoTitle = val$audioItem.title;
		// With no track info, artist, album and year are blank. Title and description always come
		// from the audio item.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.updateSetupList();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
