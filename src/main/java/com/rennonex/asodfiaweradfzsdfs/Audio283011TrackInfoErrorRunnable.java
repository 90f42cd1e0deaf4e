package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283011TrackInfoErrorRunnable implements Runnable {
	final Audio283011 activity;

	Audio283011TrackInfoErrorRunnable(Audio283011 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG. No track info dialog is shown on this path.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
