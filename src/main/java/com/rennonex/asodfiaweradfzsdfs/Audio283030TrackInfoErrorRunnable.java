/*
 * Failure Runnable for Audio283030. It removes dialog 3 by its literal id and shows a long toast
 * saying track info is unavailable.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283030TrackInfoErrorRunnable implements Runnable
{
  final Audio283030 outer;
  
  Audio283030TrackInfoErrorRunnable(Audio283030 audio)
  {
    this.outer = audio;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
