/*
 * A Runnable that dismisses the get-track-info dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio283041 owner;
	
	TrackInfoFailedRunnable(Audio283041 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio283041.GET_TRACK_INFO_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
