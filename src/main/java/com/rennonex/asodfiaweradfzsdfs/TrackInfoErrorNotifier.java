/*
 * Closes the activity's dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
	final Audio283104 activity;

	TrackInfoErrorNotifier(Audio283104 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		//close the waiting dialog
		activity.removeDialog(3);
		// Both dialog removal and the toast touch the activity's UI, so run belongs on its UI
		// thread.
		Toast msg = Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG);
		msg.show();
	}

}
