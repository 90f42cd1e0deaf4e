/*
 * Failure callback for Audio283018's track info lookup. It takes down the getting-info dialog and
 * reports the failure, without touching any track info field or showingTrackInfo.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

	final class Audio283018TrackInfoErrorRunnable implements Runnable
	{
		final Audio283018 activity;
		Audio283018TrackInfoErrorRunnable(final Audio283018 activity) {
			this.activity = activity;
		}
		@Override
		public final void run() {
			// Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
			activity.removeDialog(Audio283018.DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}//run
	}//Audio283018TrackInfoErrorRunnable
