/*
 * Runnable for Audio283099 that reports a failed track-info request with a long toast and opens no
 * track-info dialog.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

// Drops the track info dialog and shows an error toast.
final class Audio283099TrackInfoErrorRunnable implements Runnable {
	  final Audio283099 outer;

	  Audio283099TrackInfoErrorRunnable(Audio283099 activity) {
		  outer = activity;
	  }

	  @Override
	  public final void run() {
		  // Dialog 3 is removed first, as in Audio283099TrackInfoListener and
		  // Audio283099BasicTrackInfoRunnable.
		  outer.removeDialog(3);
		  // The activity itself is the toast's context.
		  Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	  }
}
