/*
 * Failure outcome for an Audio283078 track info request. It touches no track info field and not
 * showingTrackInfo, so only the closed progress dialog and the toast change what is shown.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283078TrackInfoErrorRunnable
        implements Runnable {
    final Audio283078 outer;

    Audio283078TrackInfoErrorRunnable(Audio283078 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and reports the failure with a toast instead of showing the track-info
        // dialog.
        outer.removeDialog(Audio283078.DIALOG_PROGRESS);
        Toast.makeText(outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
