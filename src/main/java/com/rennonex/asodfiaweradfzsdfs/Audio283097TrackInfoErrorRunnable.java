/*
 * Runnable for Audio283097 that closes DIALOG_GETTING_TRACK_INFO and shows the
 * unable_to_get_track_info text as a long toast. It leaves every trackInfo field untouched.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283097TrackInfoErrorRunnable implements Runnable
{
    final Audio283097 activity;

    Audio283097TrackInfoErrorRunnable(Audio283097 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(AudioPlaylistScreen.DIALOG_GETTING_TRACK_INFO);
        // Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
