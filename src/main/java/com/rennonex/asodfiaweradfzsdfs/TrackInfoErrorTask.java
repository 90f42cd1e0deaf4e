/*
 * Removes the owner's getting-info dialog and shows a long toast with the unable-to-get-track-info
 * message.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
   final Audio283026 owner;

   TrackInfoErrorTask(Audio283026 owner)
   {
      this.owner = owner;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(Audio283026.DIALOG_GETTING_INFO_ID);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
