package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

	final class Audio283018$19 implements Runnable
	{
		final Audio283018 activity;
		Audio283018$19(final Audio283018 audio283018) {
			this.activity = audio283018;
		}
		@Override
		public final void run() {
			// Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}//run
	}//Audio283018$19
