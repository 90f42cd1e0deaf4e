/*
 * Runnable that removes dialog 3 from its Audio283037 owner and shows a long toast saying track
 * info could not be obtained.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio283037 owner;

    TrackInfoErrorRunnable(Audio283037 owner) {
        this.owner = owner;
    }

    @Override public final void run() {
        owner.removeDialog(3);
        android.widget.Toast.makeText(owner, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
