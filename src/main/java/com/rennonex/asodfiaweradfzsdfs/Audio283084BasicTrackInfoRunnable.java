/*
 * Runnable that swaps DIALOG_TRACK_INFO_PROGRESS for DIALOG_TRACK_INFO using only the item's title
 * and description, and clears artist, album, year and shoutcast. The list is refreshed and
 * showingTrackInfo is set before the dialog is shown.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283084BasicTrackInfoRunnable implements Runnable { 
  final Audio283084 audio;
  final AudioItem item;

  Audio283084BasicTrackInfoRunnable(Audio283084 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  /**
   * shows the same fields as a null track-info result, except prepareTrackInfoDialog runs before
   * populating
   */
  @Override
  public final void run()
  {
    audio.removeDialog(Audio283084.DIALOG_TRACK_INFO_PROGRESS);
    audio.hideRefreshAction();
    audio.prepareTrackInfoDialog();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshList();
    audio.showingTrackInfo = true;
    audio.showDialog(Audio283084.DIALOG_TRACK_INFO);
  }
}
