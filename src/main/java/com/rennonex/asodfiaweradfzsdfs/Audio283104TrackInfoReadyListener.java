/*
 * TrackInfoListener for Audio283104 that swaps waiting dialog 3 for track-info dialog 2 once a
 * lookup finishes. It writes the activity's shared trackInfo fields: title and description from
 * the stored AudioItem, and artist, album and year from the result. The Shoutcast field is
 * blanked, and the list is refreshed before the dialog is readied and shown.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * A track-info listener that notifies the activity when
 * track info becomes available
 */
final class Audio283104TrackInfoReadyListener implements TrackInfoListener {
	final Audio283104 activity;
	final AudioItem audioItem;

	/**
	 * Initializes this listener with an activity and an audio item,
	 *
	 * @param	activity	the calling activity
	 * @param	audioItem	the audio item for which track info has been parsed
	 */
	Audio283104TrackInfoReadyListener(Audio283104 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		//close the waiting dialog
		activity.removeDialog(3);
		// The refresh progress is stopped first.
		activity.hideRefreshAction();
		// The title always comes from the item, whatever trackInfo holds.
		activity.trackInfoTitle = audioItem.title;
		// A null trackInfo still opens the dialog, with empty artist, album and year rather than
		// null.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast field is cleared on every result.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.refreshList();
		// The flag is set and the dialog readied only after every field is filled, just before
		// the dialog opens.
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		//open the track info dialog
		activity.showDialog(2);
	}

}
