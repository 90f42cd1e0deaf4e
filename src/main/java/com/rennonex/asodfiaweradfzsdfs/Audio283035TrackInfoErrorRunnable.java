/*
 * Failure Runnable for Audio283035. It removes dialog 3 by its literal id and shows a long toast
 * saying track info could not be fetched.
 */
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
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio283035 activity;
}
