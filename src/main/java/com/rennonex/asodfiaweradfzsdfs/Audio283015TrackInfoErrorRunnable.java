/*
 * Failure runnable for Audio283015. run closes DIALOG_GETTING_TRACK_INFO and reports the failure
 * with a long unable_to_get_track_info toast. It leaves the refresh action, the trackInfo fields
 * and showingTrackInfo as they were, so no info dialog follows.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283015TrackInfoErrorRunnable
	implements Runnable
{

	// ref to Audio283015 obj
	final Audio283015 activity;

	// constructor
	Audio283015TrackInfoErrorRunnable(Audio283015 activity)
	{
		// Only the activity is captured, since this path shows nothing item-specific.
		this.activity = activity;
	}

	/**
	 * The progress dialog is dismissed before the toast, so the failure is not shown behind it.
	 */
	@Override
	public final void run()
	{
		/*------------------------------ remove TRACK_INFO_PROGRESS_DIALOG -------------------------------*/
		activity.removeDialog(Audio283015.DIALOG_GETTING_TRACK_INFO);       
		/*------------------------------------------------------------------------------------------------*/

		/*----------------------------- show UNABLE_TO_GET_TRACK_INFO toast -----------------------------*/
		Toast.makeText(
		activity, 
		R.string.unable_to_get_track_info, 
		Toast.LENGTH_LONG
		).show();
		/*-----------------------------------------------------------------------------------------------------------------*/

	}

}
