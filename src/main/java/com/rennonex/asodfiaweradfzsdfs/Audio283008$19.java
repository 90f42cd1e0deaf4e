package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283008$19 implements Runnable {
	Audio283008$19(final Audio283008 context) {
		this.this$0 = context;
	}
	
	@Override
	public final void run() {
		/*
		 * Dismiss the progress dialog.
		 */
		this.this$0.removeDialog(3);
		// Reports the failure with a long toast. No track-info dialog is shown.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio283008 this$0;
}
