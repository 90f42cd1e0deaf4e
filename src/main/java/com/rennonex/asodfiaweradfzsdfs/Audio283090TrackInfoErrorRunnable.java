/*
 * Runnable for Audio283090 that ends a failed track-info request by closing dialog 3 and showing
 * the unable_to_get_track_info text.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283090TrackInfoErrorRunnable implements Runnable
{
  final Audio283090 outer;
  
  Audio283090TrackInfoErrorRunnable(final Audio283090 activity)
  {
    outer = activity;
  }
  
  @Override
  public void run()
  {
    // Dialog 3 is removed, and a long toast is shown instead of dialog 2.
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
