/*
 * Runnable for a failed track info lookup that only dismisses DIALOG_TRACK_INFO_PROGRESS and
 * reports the failure through a toast.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283084TrackInfoErrorRunnable implements Runnable { 
  final Audio283084 audio;

  Audio283084TrackInfoErrorRunnable(Audio283084 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(Audio283084.DIALOG_TRACK_INFO_PROGRESS);
    // only a long toast follows; the track-info dialog is not opened
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
