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
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
