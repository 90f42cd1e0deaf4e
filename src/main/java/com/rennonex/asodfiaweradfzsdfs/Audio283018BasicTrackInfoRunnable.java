/*
 * Fallback Runnable for Audio283018 that shows the track info dialog for an item when no tag data
 * is available. It closes the getting-info dialog, hides the refresh item, fills the fields from
 * the item alone and then opens the dialog.
 */
package com.rennonex.asodfiaweradfzsdfs;

	final class Audio283018BasicTrackInfoRunnable implements Runnable
	{
		final Audio283018 activity;
		final AudioItem item;
		Audio283018BasicTrackInfoRunnable(final Audio283018 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		@Override
		public final void run() {
			// Same result as the track info listener without track info. Only title and
			// description come from the item, and the other fields are blanked.
			activity.removeDialog(Audio283018.DIALOG_GETTING_TRACK_INFO);
			activity.hideRefreshItem();
			// Here this runs before the fields are assigned. Audio283018TrackInfoListener calls it
			// after setting them.
			activity.prepareTrackInfoDialog();
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.refreshPlaylistView();
			activity.showingTrackInfo = true;
			activity.showDialog(Audio283018.DIALOG_TRACK_INFO);
		}//run
	}//Audio283018BasicTrackInfoRunnable
