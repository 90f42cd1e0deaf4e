/*
 * Runnable for a failed track info lookup: it removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast, without opening dialog 2.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283083TrackInfoErrorRunnable
    implements Runnable
{

    final Audio283083 activity;

    Audio283083TrackInfoErrorRunnable(Audio283083 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
