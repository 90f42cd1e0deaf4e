/*
 * Handles the tag read result for one Audio283014 item. It closes the progress dialog and stops
 * the refresh animation. It fills the activity's fields from the captured item and the optional
 * TrackInfo, refreshes the list, and then prepares and shows DIALOG_TRACK_INFO.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283014TrackInfoListener implements TrackInfoListener {
	final Audio283014 outer;
	final AudioItem item;

	Audio283014TrackInfoListener(Audio283014 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	// Track info callback
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Hide the "acquiring track info" dialog
		outer.removeDialog(AudioPlaylistScreen.DIALOG_GETTING_TRACK_INFO);
		outer.stopRefreshAnimation();
		// Every field is set before dialog 2 is shown, so the dialog displays them.
		outer.trackInfoTitle = item.title;
		// Artist, album and year come from the tags only when a TrackInfo arrived.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			// A null result yields empty strings rather than nulls, so the dialog fields are never
			// null.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is emptied on every tag result.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshList();
		// The flag is raised before the dialog is prepared, once every field holds this item's
		// values.
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		// We got the data, pop up the Track Info dialog
		outer.showDialog(AudioPlaylistScreen.DIALOG_TRACK_INFO);
	}

}
