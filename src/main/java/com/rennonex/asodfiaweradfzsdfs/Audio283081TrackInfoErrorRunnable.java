/*
 * Failure outcome for an Audio283081 track info request. It holds only the screen, which is also
 * the toast's Context, and leaves every track info field and flag unchanged.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283081TrackInfoErrorRunnable implements Runnable {
    
    final Audio283081 activity;
    
    Audio283081TrackInfoErrorRunnable(Audio283081 activity) {
        this.activity = activity;
    }
    /**
     * Removes dialog 3 and shows a long toast instead of the track info dialog.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
