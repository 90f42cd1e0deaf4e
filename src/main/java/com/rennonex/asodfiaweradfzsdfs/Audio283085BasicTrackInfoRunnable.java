/*
 * Runnable that closes DIALOG_GETTING_TRACK_INFO and opens DIALOG_TRACK_INFO with the item's title
 * and description and empty strings in the other fields, with no lookup result used.
 * hideRefreshIcon and prepareTrackInfoDialog both run before the fields are written.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283085BasicTrackInfoRunnable
  implements Runnable
{
  final Audio283085 audio;
  final AudioItem item;

  Audio283085BasicTrackInfoRunnable(Audio283085 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This path has no track info, so artist, album and year are blanked before showDialog.
    this.audio.removeDialog(Audio283085.DIALOG_GETTING_TRACK_INFO);
    this.audio.hideRefreshIcon();
    this.audio.prepareTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshPlaylistView();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio283085.DIALOG_TRACK_INFO);
  }
}
