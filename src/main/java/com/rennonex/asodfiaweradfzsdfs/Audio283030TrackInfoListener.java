/*
 * Tag lookup callback for one AudioItem of Audio283030. It fills the activity's track info fields,
 * with title and description from the item and artist, album and year from the TrackInfo. It then
 * redraws the track list, sets showingTrackInfo, prepares the dialog and shows dialog 2.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283030TrackInfoListener implements TrackInfoListener
{
  final AudioItem item;
  final Audio283030                 outer;
  
  Audio283030TrackInfoListener(Audio283030 audio, AudioItem audioItem)
  {
    this.outer = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown with the collected fields.
    this.outer.removeDialog(3);
    // Stops the refresh animation once a result has arrived.
    this.outer.stopRefreshAnimation();
    this.outer.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year, so values from a previously shown item do not
    // remain.
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // Cleared on every call.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.refreshTrackList();
    this.outer.showingTrackInfo = true;
    this.outer.prepareTrackInfoDialog();
    this.outer.showDialog(2);
  }
}
