/*
 * Runnable that removes DIALOG_GETTING_TRACK_INFO and shows the unable_to_get_track_info string as
 * a long toast. DIALOG_TRACK_INFO is not shown.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283085TrackInfoErrorRunnable
  implements Runnable
{
  final Audio283085 audio;

  Audio283085TrackInfoErrorRunnable(Audio283085 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio283085.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
