/*
 * Failure Runnable for Audio283031. It removes dialog 3 by its literal id and shows a long toast,
 * and no track info field changes.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283031TrackInfoErrorRunnable implements Runnable {
    final Audio283031 owner;

    Audio283031TrackInfoErrorRunnable(Audio283031 app) {
        this.owner = app;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
