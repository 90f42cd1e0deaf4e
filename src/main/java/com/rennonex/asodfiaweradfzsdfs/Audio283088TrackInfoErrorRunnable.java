/*
 * Runnable for Audio283088 that closes dialog 3 and shows a long toast with
 * unable_to_get_track_info, without opening the track-info dialog.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283088TrackInfoErrorRunnable
        implements Runnable {
    final Audio283088 audio;

    Audio283088TrackInfoErrorRunnable(Audio283088 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
