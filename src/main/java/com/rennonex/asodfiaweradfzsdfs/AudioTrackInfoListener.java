/*
 * Fills the activity's track-info fields for one audio item, refreshes the list and opens dialog 2
 * after closing dialog 3. Title and description come from the item; artist, album and year come
 * from trackInfo, or are empty when it is null.
 */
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
		activity.hideRefreshAction();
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
		activity.refreshList();
		activity.showingTrackInfo = true;
		// The fields are set before the dialog is prepared and shown.
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
	
}
