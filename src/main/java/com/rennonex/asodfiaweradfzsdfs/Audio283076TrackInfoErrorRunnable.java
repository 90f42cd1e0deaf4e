/*
 * Failure outcome for an Audio283076 track info request. It removes TRACK_INFO_WAIT_DIALOG_ID and
 * shows a long toast, leaving every track info field and flag unchanged.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283076TrackInfoErrorRunnable implements Runnable {
	final Audio283076 owner;

	Audio283076TrackInfoErrorRunnable(final Audio283076 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audio283076.TRACK_INFO_WAIT_DIALOG_ID);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
		return;
	}
}
