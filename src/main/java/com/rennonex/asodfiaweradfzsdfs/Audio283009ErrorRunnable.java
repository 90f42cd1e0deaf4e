package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

/**
 * Runnable that reports that the track info could not be obtained.
 */
final class Audio283009ErrorRunnable implements Runnable 
{
	final Audio283009 audio;
	
	/**
	 * Simple constructor.
	 */
	Audio283009ErrorRunnable(Audio283009 audio)
	{
		this.audio = audio;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		// Dialog 3 is removed first so it is not left open behind the toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
