package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283011$19 implements Runnable {
	final Audio283011 this$0;

	Audio283011$19(Audio283011 audio283011) {
        this$0 = audio283011;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG. No track info dialog is shown on this path.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
