/*
 * Completes an Audio283042 track info lookup. It removes SHOW_PLEASE_WAIT, stops the refresh
 * animation and stores the item's title and description with the looked-up artist, album and year.
 * It then refreshes the playlist view, sets showingTrackInfo, and prepares and shows
 * SHOW_TRACK_INFO.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * Fills the track info fields for one item, then shows dialog 2.
 */
final class Audio283042TrackInfoListener implements TrackInfoListener
{
  final Audio283042 outer;
  final AudioItem item;

  Audio283042TrackInfoListener(Audio283042 outer, AudioItem item)
  {
     this.outer = outer;
     this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackDetails)
  {
     outer.removeDialog(Audio283042.SHOW_PLEASE_WAIT);

     outer.stopRefreshAnimation();

     outer.trackInfoTitle = item.title;
     // With no details, the fields are set to empty strings rather than left as null or as the
     // previous values.
     if (trackDetails != null)
     {
        outer.trackInfoArtist = trackDetails.artist;
        outer.trackInfoAlbum = trackDetails.album;
        outer.trackInfoYear = trackDetails.year;
     }
     else
     {
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
     }
     // Always left blank on this path.
     outer.trackInfoShoutcast = "";
     outer.trackInfoDescription = item.description;
     outer.refreshPlaylistView();

     // Set after the view refresh and before the dialog is prepared and shown.
     outer.showingTrackInfo = true;
     outer.prepareTrackInfoDialog();
     outer.showDialog(Audio283042.SHOW_TRACK_INFO);
  }
}
