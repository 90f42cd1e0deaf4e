/*
 * Ends a failed track info lookup on Audio283017: run closes the progress dialog and tells the
 * user with a long toast. No other activity state is touched.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283017TrackInfoErrorRunnable implements Runnable {
  final Audio283017 activity;

  Audio283017TrackInfoErrorRunnable(Audio283017 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // On failure, dialog 3 is removed and a long toast is shown. No track info fields change.
    activity.removeDialog(Audio283017.PROGRESS_DIALOG);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
