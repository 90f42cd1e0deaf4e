package com.rennonex.asodfiaweradfzsdfs;

/**
 * Fills the dialog from the audio item alone, as the ready listener does for a null trackInfo.
 */
final class TrackInfoFallback implements Runnable {
	final Audio283104 activity;
	final AudioItem audioItem;

	/**
	 * Initializes this runnable with an enclosing activity and an
	 * audio item whose description is to be shown in the track info dialog.
	 *
	 * @param	activity	the calling activity
	 * @param	audioItem	the audio item whose description is to be shown
	 */
	TrackInfoFallback(Audio283104 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		//close the waiting dialog
		activity.removeDialog(3);
		activity.hideRefreshAction();
		// Unlike the ready listener, the dialog is readied before the fields are filled and
		// before showingTrackInfo is set.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.refreshList();
		activity.showingTrackInfo = true;
		//open the track info dialog
		activity.showDialog(2);
	}

}
