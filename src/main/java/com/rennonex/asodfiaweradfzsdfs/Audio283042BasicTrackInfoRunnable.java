/*
 * Fallback for Audio283042 when no looked-up details are used. It removes SHOW_PLEASE_WAIT, stops
 * the refresh animation and prepares the track info dialog. It then fills the fields from the item
 * only, refreshes the playlist view and opens SHOW_TRACK_INFO.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * blank.
 */
final class Audio283042BasicTrackInfoRunnable implements Runnable
{
  final Audio283042 outer;
  final AudioItem item;

  Audio283042BasicTrackInfoRunnable(Audio283042 outer, AudioItem item)
  {
     this.outer = outer;
     this.item = item;
  }

  @Override
  public final void run()
  {
     outer.removeDialog(Audio283042.SHOW_PLEASE_WAIT);
     outer.stopRefreshAnimation();
     // Called here before the fields are filled, the reverse of the order in Audio283042TrackInfoListener.
     outer.prepareTrackInfoDialog();
     outer.trackInfoTitle = item.title;
     // Cleared so nothing from an earlier track is displayed.
     outer.trackInfoArtist = "";
     outer.trackInfoAlbum = "";
     outer.trackInfoYear = "";
     outer.trackInfoShoutcast = "";
     outer.trackInfoDescription = item.description;
     outer.refreshPlaylistView();
     outer.showingTrackInfo = true;
     outer.showDialog(Audio283042.SHOW_TRACK_INFO);
  }
}
