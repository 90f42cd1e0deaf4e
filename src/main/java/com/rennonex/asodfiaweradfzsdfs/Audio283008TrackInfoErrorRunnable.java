/*
 * Failure path for Audio283008's track info request. It leaves the refresh spinner, the trackInfo
 * fields and showingTrackInfo untouched.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283008TrackInfoErrorRunnable implements Runnable {
	Audio283008TrackInfoErrorRunnable(final Audio283008 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		/*
		 * Dismiss the progress dialog.
		 */
		this.activity.removeDialog(Audio283008.PENDING_TRACK_INFO_DIALOG_ID);
		// Reports the failure with a long toast. No track-info dialog is shown.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio283008 activity;
}
