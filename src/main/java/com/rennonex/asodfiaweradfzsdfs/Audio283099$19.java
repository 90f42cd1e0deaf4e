package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

// Drops the track info dialog and shows an error toast.
final class Audio283099$19 implements Runnable {
	  final Audio283099 outer;

	  Audio283099$19(Audio283099 audio283099) {
		  outer = audio283099;
	  }

	  @Override
	  public final void run() {
		  // Dialog 3 is removed first, as in Audio283099$17 and Audio283099$18.
		  outer.removeDialog(3);
		  Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	  }
}
