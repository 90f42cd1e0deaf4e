package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283107$19 implements Runnable {
	
	final Audio283107 this$0;

	Audio283107$19(Audio283107 audio283107) { 
		this$0 = audio283107;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast instead of the track info.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
	} // END run
	
	
} // END class Audio283107$19
