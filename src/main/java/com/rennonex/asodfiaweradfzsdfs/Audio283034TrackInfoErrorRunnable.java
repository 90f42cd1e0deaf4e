/*
 * Runnable bound to one Audio283034 that ends a failed track info lookup. It uses the
 * DIALOG_SHOWING_GETTING_TRACK_INFO constant and leaves every track info field as it was.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio283034TrackInfoErrorRunnable implements Runnable {

	final Audio283034 owner;

	Audio283034TrackInfoErrorRunnable(final Audio283034 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio283034.DIALOG_SHOWING_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
