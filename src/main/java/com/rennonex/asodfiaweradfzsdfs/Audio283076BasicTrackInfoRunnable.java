/*
 * Fallback for Audio283076 that opens TRACK_INFO_DIALOG_ID from the item alone. It hides the
 * refresh item, prepares the dialog, sets the title and description and blanks artist, album, year
 * and shoutcast. It then refreshes the list and marks showingTrackInfo.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283076BasicTrackInfoRunnable implements Runnable {
	final Audio283076 owner;
	final AudioItem item;

	Audio283076BasicTrackInfoRunnable(final Audio283076 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// The wait dialog is removed before the track info dialog is shown.
		this.owner.removeDialog(Audio283076.TRACK_INFO_WAIT_DIALOG_ID);
		this.owner.hideRefreshItem();
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		// Blanked so nothing from an earlier track carries over.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshList();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio283076.TRACK_INFO_DIALOG_ID);
		return;
	}
}
