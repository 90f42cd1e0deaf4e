package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

/* anonymous class */
final class Audio283025$19 implements Runnable
{
    final Audio283025 owner;
    
    Audio283025$19(Audio283025 audioactivity) {
        owner = audioactivity;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
