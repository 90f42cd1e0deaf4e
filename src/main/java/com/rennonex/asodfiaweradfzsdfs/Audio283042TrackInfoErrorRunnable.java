/*
 * No track info field, showingTrackInfo flag or list refresh is touched here, so the screen keeps
 * whatever it showed before the request.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a toast instead of the track info dialog.
 */
final class Audio283042TrackInfoErrorRunnable implements Runnable
{
  final Audio283042 outer;

  Audio283042TrackInfoErrorRunnable(Audio283042 outer)
  {
     this.outer = outer;
  }

  @Override
  public final void run()
  {
     outer.removeDialog(Audio283042.SHOW_PLEASE_WAIT);
     Toast.makeText(
        outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
  }
}
