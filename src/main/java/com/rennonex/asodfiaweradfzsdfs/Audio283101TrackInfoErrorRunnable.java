/*
 * Runnable for Audio283101 that ends a failed track-info request with a long
 * unable_to_get_track_info toast. It leaves the trackInfo fields and showingTrackInfo unchanged.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283101TrackInfoErrorRunnable implements Runnable {
	Audio283101TrackInfoErrorRunnable(Audio283101 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(AudioPlaylistScreen.DIALOG_GETTING_TRACK_INFO);
		// Closes dialog 3 and shows the message as a toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio283101 outer;
}
