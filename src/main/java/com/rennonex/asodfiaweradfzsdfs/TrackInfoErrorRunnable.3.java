package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

/**
 * Toast needs a thread with a Looper, so post this to the UI thread.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	private final Audio283114 owner;
	
	TrackInfoErrorRunnable(Audio283114 parent)
	{
		super();
		
		owner = parent;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
