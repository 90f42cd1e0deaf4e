/*
 * Runnable that holds only the Audio283091 owner; run needs no item and touches no trackInfo
 * field.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long error toast instead of dialog 2.
 */
final class Audio283091TrackInfoErrorRunnable implements Runnable {
	final Audio283091 owner;

	Audio283091TrackInfoErrorRunnable(Audio283091 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
