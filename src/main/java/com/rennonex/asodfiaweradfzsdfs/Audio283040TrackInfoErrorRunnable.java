/*
 * Failure outcome for an Audio283040 track info request. It closes the waiting dialog and shows a
 * long unable_to_get_track_info toast, leaving every track info field unchanged.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283040TrackInfoErrorRunnable implements Runnable
{
  final Audio283040 owner;

  Audio283040TrackInfoErrorRunnable(Audio283040 audio)
  {
    this.owner = audio;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(AudioPlaylistScreen.DIALOG_GETTING_TRACK_INFO);
    // Dialog 3 is closed first.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
