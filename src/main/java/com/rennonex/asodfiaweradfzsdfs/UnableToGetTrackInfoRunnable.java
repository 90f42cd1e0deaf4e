/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	
    final Audio283027 audio;
	
	UnableToGetTrackInfoRunnable(Audio283027 audio) { 
		this.audio = audio;
		
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
