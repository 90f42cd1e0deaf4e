package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure in a toast.
 */
final class Audio283112$19 implements Runnable {
	final Audio283112 this$0;

	Audio283112$19(Audio283112 audio284112) {
		this$0 = audio284112;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info,
				1);
		toast.show();
	}
}
