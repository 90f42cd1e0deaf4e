/*
 * Fallback runnable for Audio283008 that shows the track info dialog from the item's own title and
 * description alone. run removes the pending dialog, stops the spinner, writes the activity's
 * shared trackInfo fields, refreshes the track list and opens TRACK_INFO_DIALOG_ID.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283008BasicTrackInfoRunnable implements Runnable {
	Audio283008BasicTrackInfoRunnable(final Audio283008 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		/*
		 * Dismiss the progress dialog.
		 */
		this.activity.removeDialog(Audio283008.PENDING_TRACK_INFO_DIALOG_ID);
		// The spinner is stopped here too, which the error runnable does not do.
		this.activity.stopRefreshSpin();
		
		// Same fields as a null track info, but the dialog is prepared before they are filled.
		this.activity.prepareTrackInfoDialog();
		this.activity.trackInfoTitle = this.item.title;
		// No track details are available here. The fields are cleared so an earlier item's values
		// are not shown.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		
		// The list is refreshed before the flag is raised and the dialog is shown.
		this.activity.refreshTrackList();
		
		// showingTrackInfo belongs to the activity. This runnable holds only its two captured
		// references.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio283008.TRACK_INFO_DIALOG_ID);
	}
	
	final Audio283008 activity;
	
	/**
	 * Item to use the details from.
	 */
	final AudioItem item;
}
