/*
 * Closes the getting-track-info dialog and tells the user, with a fixed string resource, that
 * track information could not be retrieved.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

/**
 * Removes dialog 3 and then shows a long toast.
 */
final class ToastOnFailureTask implements Runnable {
    final Audio283089 owner;

    ToastOnFailureTask(Audio283089 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio283089.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
