/*
 * Runnable for Audio283014 used when no track info can be shown. It stops no animation and leaves
 * the trackInfo fields and showingTrackInfo unchanged.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283014TrackInfoErrorRunnable implements Runnable {
	final Audio283014 outer;

	Audio283014TrackInfoErrorRunnable(Audio283014 outer) {
		this.outer = outer;
	}

	// Handler callback in case of failure
	@Override
	public final void run() {
		// Failure path: dismisses dialog 3 and shows a toast instead of the track info dialog.
		outer.removeDialog(AudioPlaylistScreen.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
