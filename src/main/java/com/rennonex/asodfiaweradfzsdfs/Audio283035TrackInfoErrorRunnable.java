package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283035TrackInfoErrorRunnable
    implements Runnable
{
    Audio283035TrackInfoErrorRunnable(Audio283035 activity)
    {
        this.activity = activity;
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
