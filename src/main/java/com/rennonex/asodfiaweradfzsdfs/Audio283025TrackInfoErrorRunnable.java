/*
 * Failure Runnable for Audio283025's track info lookup. It closes the getting-info progress dialog
 * and shows a long toast, and no track info state is changed.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283025TrackInfoErrorRunnable implements Runnable
{
    final Audio283025 owner;
    
    Audio283025TrackInfoErrorRunnable(Audio283025 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(Audio283025.PROGRESS_GETTING_TRACK_INFO);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
