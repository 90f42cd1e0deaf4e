/*
 * Runnable for Audio283101 that opens DIALOG_TRACK_INFO from an AudioItem's title and description
 * alone. It closes DIALOG_GETTING_TRACK_INFO, stops the refresh animation and prepares the dialog
 * before writing the shared fields. Then it refreshes the list and sets showingTrackInfo.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283101BasicTrackInfoRunnable implements Runnable {
	final AudioItem item;

	Audio283101BasicTrackInfoRunnable(Audio283101 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// This path skips the lookup, so the title and description come only from the item and the
		// other fields are blank.
		outer.removeDialog(AudioPlaylistScreen.DIALOG_GETTING_TRACK_INFO);
		outer.stopRefreshAnimation();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshList();
		outer.showingTrackInfo = true;
		outer.showDialog(AudioPlaylistScreen.DIALOG_TRACK_INFO);
	}

	final Audio283101 outer;
}
