package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283106$19 implements Runnable {
	
	final Audio283106 outer;
	
	Audio283106$19(final Audio283106 audio) {
		outer = audio;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
