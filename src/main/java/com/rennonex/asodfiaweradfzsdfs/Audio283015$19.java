package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

// anonymous class
final class Audio283015$19
	implements Runnable
{

	// ref to Audio283015 obj
	final Audio283015 this$0;

	// constructor
	Audio283015$19(Audio283015 this$0)
	{
		this.this$0 = this$0;
	}

	/**
	 * The progress dialog is dismissed before the toast, so the failure is not shown behind it.
	 */
	@Override
	public final void run()
	{
		/*------------------------------ remove TRACK_INFO_PROGRESS_DIALOG -------------------------------*/
		this$0.removeDialog(3);       
		/*------------------------------------------------------------------------------------------------*/

		/*----------------------------- show UNABLE_TO_GET_TRACK_INFO toast -----------------------------*/
		Toast.makeText(
		this$0, 
		R.string.unable_to_get_track_info, 
		Toast.LENGTH_LONG
		).show();
		/*-----------------------------------------------------------------------------------------------------------------*/

	}

}
