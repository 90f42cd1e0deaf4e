/*
 * Closes the track-info wait dialog and shows a long toast saying the track info could not be
 * obtained.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283108TrackInfoErrorRunnable implements Runnable {
	final Audio283108 audio;

	Audio283108TrackInfoErrorRunnable(Audio283108 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio283108.DIALOG_TRACK_INFO_WAIT);

		Toast.makeText(audio, R.string.unable_to_get_track_info,
		        Toast.LENGTH_LONG).show();
	}
}
