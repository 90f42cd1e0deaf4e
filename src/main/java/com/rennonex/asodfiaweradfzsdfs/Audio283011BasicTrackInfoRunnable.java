/*
 * Fallback runnable for Audio283011. It closes GETTING_TRACK_INFO_DIALOG, hides the refresh
 * action, fills the activity's trackInfo fields from the item with the tag fields blank, refreshes
 * the playlist list and opens TRACK_INFO_DIALOG.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283011BasicTrackInfoRunnable implements Runnable {
	/**
	 * Captured at construction. run writes into this activity's fields, not into its own.
	 */
	final Audio283011 activity;
    final AudioItem item;

	Audio283011BasicTrackInfoRunnable(Audio283011 activity, AudioItem item) {
        this.activity = activity; this.item = item;
    }

    @Override
    public final void run() {
        // Only the item's title and description are shown. Here prepareTrackInfoDialog runs before
        // the fields are filled, not after.
        activity.removeDialog(Audio283011.GETTING_TRACK_INFO_DIALOG);
        activity.hideRefreshAction();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoAlbum = "";
        activity.trackInfoArtist = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The playlist list is refreshed before the flag is raised and the dialog is shown.
        activity.refreshPlaylistList();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio283011.TRACK_INFO_DIALOG);
    }
}
