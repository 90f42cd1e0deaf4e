/*
 * Removes dialog 3 from an Audio283110 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283110TrackInfoErrorRunnable implements Runnable
{
	final Audio283110 audio;

	Audio283110TrackInfoErrorRunnable(Audio283110 audio)
	{
		super();
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
