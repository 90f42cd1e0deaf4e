/*
 * Applies a track info lookup result for one item to the Audio283085 activity, replacing
 * DIALOG_GETTING_TRACK_INFO with DIALOG_TRACK_INFO. Artist, album and year come from the result,
 * and title and description come from the item. The playlist view is refreshed and
 * showingTrackInfo is set before prepareTrackInfoDialog and showDialog run.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283085TrackInfoListener
  implements TrackInfoListener
{
  final Audio283085 audio;
  final AudioItem item;

  Audio283085TrackInfoListener(Audio283085 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // The fields must be filled before showDialog. A null trackInfo leaves empty strings rather
    // than nulls.
    this.audio.removeDialog(Audio283085.DIALOG_GETTING_TRACK_INFO);
    this.audio.hideRefreshIcon();
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Always cleared, whether or not track info arrived.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshPlaylistView();
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(Audio283085.DIALOG_TRACK_INFO);
  }
}
