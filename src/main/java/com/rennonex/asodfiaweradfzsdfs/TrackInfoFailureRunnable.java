/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	
	final Audio283095 activity;
	
	TrackInfoFailureRunnable(Audio283095 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
