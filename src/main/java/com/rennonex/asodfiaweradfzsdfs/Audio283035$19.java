package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283035$19
    implements Runnable
{
    Audio283035$19(Audio283035 audio283035_1)
    {
        activity = audio283035_1;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio283035 activity;
}
