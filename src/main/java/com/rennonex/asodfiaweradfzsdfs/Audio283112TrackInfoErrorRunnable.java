package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure in a toast.
 */
final class Audio283112TrackInfoErrorRunnable implements Runnable {
	final Audio283112 activity;

	Audio283112TrackInfoErrorRunnable(Audio283112 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG);
		toast.show();
	}
}
