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
        owner.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
