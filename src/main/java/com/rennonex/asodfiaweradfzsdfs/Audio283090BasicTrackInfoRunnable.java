/*
 * Runnable for Audio283090 that opens the track-info dialog from an AudioItem alone. It closes
 * dialog 3, stops the refresh animation and prepares the dialog before writing the shared
 * trackInfo fields. Then it refreshes the list and sets showingTrackInfo before showDialog.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283090BasicTrackInfoRunnable implements Runnable
{
  final Audio283090 outer;
  
  final AudioItem item;
  
  Audio283090BasicTrackInfoRunnable(final Audio283090 activity, final AudioItem item)
  {
    outer = activity;
    this.item = item;
  }
  
  @Override
  public void run()
  {
    // This shows dialog 2 with only the item's title and description; every other field is left
    // empty.
    outer.removeDialog(3);
    outer.stopRefreshAnimation();
    outer.prepareTrackInfoDialog();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.refreshList();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
