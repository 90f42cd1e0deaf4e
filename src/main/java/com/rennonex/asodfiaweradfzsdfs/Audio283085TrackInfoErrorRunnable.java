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
    this.audio.removeDialog(3);
    // The value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
