/*
 * Fallback Runnable for Audio283034 that ends the getting-info wait and opens the track info
 * dialog from the item alone. It hides the refresh action, prepares the dialog, blanks artist,
 * album, year and Shoutcast, redraws the list and sets showingTrackInfo.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * Shows dialog 2 with only title and description set. All fields are assigned before showDialog,
 * so the dialog reads current values.
 */
final class Audio283034BasicTrackInfoRunnable implements Runnable {

	final Audio283034 owner;
	final AudioItem item;

	Audio283034BasicTrackInfoRunnable(final Audio283034 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio283034.DIALOG_SHOWING_GETTING_TRACK_INFO);
		owner.hideRefreshAction();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio283034.DIALOG_SHOWING_TRACK_INFO);
	}

}
