package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283101TrackInfoErrorRunnable implements Runnable {
	Audio283101TrackInfoErrorRunnable(Audio283101 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Closes dialog 3 and shows the message as a toast; 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio283101 outer;
}
