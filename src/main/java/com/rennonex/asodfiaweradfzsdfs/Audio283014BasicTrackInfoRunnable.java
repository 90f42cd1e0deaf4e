/*
 * Fallback runnable for Audio283014. It removes DIALOG_GETTING_TRACK_INFO, stops the refresh
 * animation, blanks the tag fields, fills title and description from the item, refreshes the list
 * and opens DIALOG_TRACK_INFO.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283014BasicTrackInfoRunnable implements Runnable {
	final Audio283014 outer;
	final AudioItem item;

	Audio283014BasicTrackInfoRunnable(Audio283014 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	// Handler callback in case of failure
	@Override
	public final void run() {
		// Fallback: shows the same dialog with only the item's title and description, and the
		// other fields blank.
		outer.removeDialog(AudioPlaylistScreen.DIALOG_GETTING_TRACK_INFO);
		// The refresh animation is stopped on this path, as on the tag listener's path.
		outer.stopRefreshAnimation();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The list is refreshed before the flag is raised and the dialog is shown.
		outer.refreshList();
		outer.showingTrackInfo = true;
		// Pop up the Track Info dialog
		outer.showDialog(AudioPlaylistScreen.DIALOG_TRACK_INFO);
	}
}
