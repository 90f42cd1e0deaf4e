package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

/**
 * Handler to run when error experienced while getting track info.
 */
final class AudioItemErrorRunnable implements Runnable {
    final Audio283032 audio;

    AudioItemErrorRunnable(Audio283032 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Must run on the UI thread, because it removes a dialog and shows a Toast.
        audio.removeDialog(Audio283032.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
