package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283083$19
    implements Runnable
{

    final Audio283083 activity;

    Audio283083$19(Audio283083 audio283083)
    {
        activity = audio283083;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
