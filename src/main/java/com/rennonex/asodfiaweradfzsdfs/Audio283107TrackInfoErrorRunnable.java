package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283107TrackInfoErrorRunnable implements Runnable {
	
	final Audio283107 activity;

	Audio283107TrackInfoErrorRunnable(Audio283107 activity) { 
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast instead of the track info.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
	} // END run
	
	
} // END class Audio283107TrackInfoErrorRunnable
