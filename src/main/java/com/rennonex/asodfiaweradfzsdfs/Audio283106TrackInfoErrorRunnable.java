/*
 * Runnable for Audio283106 that closes DIALOG_GETTING_TRACK_INFO and shows a long
 * unable_to_get_track_info toast, without opening the info dialog.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283106TrackInfoErrorRunnable implements Runnable {
	
	final Audio283106 outer;
	
	Audio283106TrackInfoErrorRunnable(final Audio283106 audio) {
		outer = audio;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(Audio283106.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
