/*
 * Runnable for a failed track info lookup: it dismisses DIALOG_GETTING_TRACK_INFO and shows the
 * unable_to_get_track_info string in a long toast.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283086TrackInfoErrorRunnable implements Runnable {
	final Audio283086 outer;
	Audio283086TrackInfoErrorRunnable( final Audio283086 audio ) {
		super();
		this.outer = audio;
	}
	@Override
    public final void run() {
		// Removes dialog 3 and shows a long toast in place of dialog 2.
		outer.removeDialog( Audio283086.DIALOG_GETTING_TRACK_INFO );
		Toast.makeText( outer, R.string.unable_to_get_track_info,
	     Toast.LENGTH_LONG ).show();
    }
}
