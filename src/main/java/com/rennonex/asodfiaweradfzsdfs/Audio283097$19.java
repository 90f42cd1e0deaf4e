package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283097$19 implements Runnable
{
    final Audio283097 this$0;

    Audio283097$19(Audio283097 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
