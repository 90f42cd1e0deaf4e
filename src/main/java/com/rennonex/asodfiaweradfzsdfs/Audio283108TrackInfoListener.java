/*
 * Takes delivered track info, removes the wait dialog, fills the track-info fields from the
 * AudioItem and TrackInfo, redraws the list, then prepares and shows the track-info dialog.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283108TrackInfoListener implements TrackInfoListener {
	final Audio283108 audio;
	final AudioItem item;

	Audio283108TrackInfoListener(Audio283108 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(Audio283108.DIALOG_TRACK_INFO_WAIT);

		audio.hideRefreshAction();

		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// redraw the list
		audio.updateAdapter();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(Audio283108.DIALOG_TRACK_INFO);
	}
}
