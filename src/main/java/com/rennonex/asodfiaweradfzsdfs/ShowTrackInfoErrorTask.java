/*
 * A Runnable that removes dialog 3 from Audio283080, used as a Context, and shows the
 * unable_to_get_track_info string in a long toast.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class ShowTrackInfoErrorTask implements Runnable {
    private final Audio283080 audio;

    ShowTrackInfoErrorTask(Audio283080 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        android.widget.Toast.makeText(audio,
                com.rennonex.asodfiaweradfzsdfs.R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG)
                .show();
    }
}
