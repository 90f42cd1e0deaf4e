/*
 * Closes the owner's getting-track-info dialog and shows a long toast saying the track info could
 * not be fetched.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283114TrackInfoErrorRunnable implements Runnable
{
	private final Audio283114 owner;
	
	Audio283114TrackInfoErrorRunnable(Audio283114 parent)
	{
		super();
		
		owner = parent;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio283114.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
