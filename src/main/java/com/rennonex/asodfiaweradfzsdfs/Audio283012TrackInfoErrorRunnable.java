/*
 * Failure runnable for Audio283012. It removes dialog 3 and shows a long toast.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283012TrackInfoErrorRunnable implements Runnable {

   final Audio283012 activity;

   Audio283012TrackInfoErrorRunnable(Audio283012 activity)
   {
      this.activity = activity;
   }

   @Override
   public final void run()
   {
      // Only dialog 3 is removed. The refresh action and the trackInfo fields are left as they
      // were.
      activity.removeDialog(3);
      // Shows a message instead of the dialog.
      Toast.makeText(activity, com.rennonex.asodfiaweradfzsdfs.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
