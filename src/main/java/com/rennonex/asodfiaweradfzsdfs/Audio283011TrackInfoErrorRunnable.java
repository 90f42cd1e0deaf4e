/*
 * Failure runnable for Audio283011. It closes the getting-track-info dialog and shows a long
 * unable_to_get_track_info toast. Unlike the success paths, it does not hide the refresh action.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283011TrackInfoErrorRunnable implements Runnable {
	final Audio283011 activity;

	Audio283011TrackInfoErrorRunnable(Audio283011 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio283011.GETTING_TRACK_INFO_DIALOG);
        // No track info dialog is shown on this path.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
