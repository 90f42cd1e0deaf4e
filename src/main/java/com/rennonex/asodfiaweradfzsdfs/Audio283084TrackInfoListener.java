/*
 * Handles a finished track info lookup for one item: it removes the progress dialog, fills the
 * activity's track info fields from the item and the result, refreshes the list and shows
 * DIALOG_TRACK_INFO. prepareTrackInfoDialog is called after the fields are set and before
 * showDialog.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283084TrackInfoListener implements TrackInfoListener { 
  final Audio283084 audio;
  final AudioItem item;

  Audio283084TrackInfoListener(Audio283084 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    audio.removeDialog(Audio283084.DIALOG_TRACK_INFO_PROGRESS);
    audio.hideRefreshAction();
    audio.trackInfoTitle = item.title;
    // a null result blanks artist, album and year instead of keeping an earlier track's values
    if (trackInfo != null)
    {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    // the shoutcast field is always blanked here
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshList();
    audio.showingTrackInfo = true;
    audio.prepareTrackInfoDialog();
    audio.showDialog(Audio283084.DIALOG_TRACK_INFO);
  }
}
