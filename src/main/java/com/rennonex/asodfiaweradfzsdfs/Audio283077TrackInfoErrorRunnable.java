/*
 * Failure outcome for an Audio283077 track info request. It holds only the screen, since no item
 * is involved, and the screen also serves as the toast's Context.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a long toast; no track-info fields change.
 */
final class Audio283077TrackInfoErrorRunnable implements Runnable {
    final Audio283077 audio;
    
    Audio283077TrackInfoErrorRunnable(Audio283077 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio283077.DIALOG_FETCH_PROGRESS);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
