/*
 * TrackInfoListener for Audio283090 that moves from dialog 3 to dialog 2 once a lookup result
 * arrives. Title and description come from the stored AudioItem, and artist, album and year come
 * from the result. The Shoutcast field is always emptied.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283090TrackInfoListener implements TrackInfoListener
{
  final Audio283090 outer;
  
  final AudioItem item;
  
  Audio283090TrackInfoListener(final Audio283090 activity, final AudioItem item)
  {
    outer = activity;
    this.item = item;
  }
  
  @Override
  public void onTrackInfo(final TrackInfo info)
  {
    // Dialog 3 is closed and the refresh animation stopped before any field is touched.
    outer.removeDialog(3);
    outer.stopRefreshAnimation();
    outer.trackInfoTitle = item.title;
    // A null info still opens the dialog, with empty artist, album and year.
    if (info != null)
    {
      outer.trackInfoArtist = info.artist;
      outer.trackInfoAlbum = info.album;
      outer.trackInfoYear = info.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.refreshList();
    outer.showingTrackInfo = true;
    outer.prepareTrackInfoDialog();
    // All fields and views are filled before showDialog, so dialog 2 opens with this item's data.
    outer.showDialog(2);
  }
}
