/*
 * Runnable for Audio283087 that ends a failed track-info request. It closes the progress dialog
 * and shows the unable_to_get_track_info text as a long toast.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio283087TrackInfoErrorRunnable implements Runnable{
	Audio283087TrackInfoErrorRunnable(Audio283087 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(Audio283087.dlgIdRemoteProgress);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio283087 outer;
}
