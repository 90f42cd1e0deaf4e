package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

/**
 * Removes dialog 3 and then shows a toast; 1 is Toast.LENGTH_LONG.
 */
final class ToastOnFailureTask implements Runnable {
    final Audio283089 owner;

    ToastOnFailureTask(Audio283089 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
