/*
 * Runnable that fills Audio283087's shared trackInfo fields from one AudioItem and opens the
 * track-info dialog. The activity and the item are fixed when it is constructed, and run writes
 * straight into the activity's fields.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * Fallback when track details are unavailable. Only the item's title and description are shown,
 * and the other fields are blanked.
 */
final class Audio283087BasicTrackInfoRunnable implements Runnable{
	Audio283087BasicTrackInfoRunnable(Audio283087 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// The progress dialog is removed first, so it is gone before the info dialog opens.
		this.outer.removeDialog(Audio283087.dlgIdRemoteProgress);
		// Unlike the listener path, prepareTrackInfoDialog runs before the fields are filled.
		this.outer.stopRefreshAnimation();
		this.outer.prepareTrackInfoDialog();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.refreshList();
		// showingTrackInfo is set to true before showDialog, as on the listener path.
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(Audio283087.dlgIdTrackInfo);
	}

	final AudioItem item;
	final Audio283087 outer;
}
