/*
 * Runnable that Audio283022 returns from newNoItemCallback. It ends the track info wait and tells
 * the user the info could not be fetched.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283022TrackInfoErrorRunnable implements Runnable {
	final Audio283022 owner;
	
	Audio283022TrackInfoErrorRunnable(Audio283022 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a toast instead of dialog 2.
		owner.removeDialog(AudioPlaylistScreen.DIALOG_GETTING_TRACK_INFO);
		
		// Track info unavailable
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
