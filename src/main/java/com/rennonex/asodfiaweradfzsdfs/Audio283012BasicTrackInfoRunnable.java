/*
 * Fallback runnable for Audio283012. It removes dialog 3, hides the refresh action, fills the
 * trackInfo fields from the item alone, refreshes the list adapter and shows dialog 2.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283012BasicTrackInfoRunnable implements Runnable {

   final AudioItem item;
   final Audio283012 activity;

   Audio283012BasicTrackInfoRunnable(Audio283012 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run()
   {
      // The literal 3 is the dialog the fetch left open, and 2 is the track info dialog. These are
      // the same literals that the other Audio283012 callbacks use.
      activity.removeDialog(3);
      activity.hideRefreshAction();
      activity.prepareTrackInfoDialog();
      activity.trackInfoTitle = item.title;
      // Used when no track details are available: only the item's title and description are
      // filled, the other fields are blank.
      activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.refreshListAdapter();
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
