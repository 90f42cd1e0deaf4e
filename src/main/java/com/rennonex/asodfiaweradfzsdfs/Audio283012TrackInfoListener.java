/*
 * Handles the tag read result for one Audio283012 item. It removes dialog 3, hides the refresh
 * action, fills the activity's trackInfo fields, refreshes the list adapter, and then prepares and
 * shows dialog 2.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283012TrackInfoListener implements TrackInfoListener {

   final AudioItem item;
   final Audio283012 activity;

   Audio283012TrackInfoListener(Audio283012 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackDetails)
   {
      // The same literal dialog ids as the other Audio283012 callbacks: 3 is removed here and 2 is
      // shown at the end.
      activity.removeDialog(3);
      activity.hideRefreshAction();
      activity.trackInfoTitle = item.title;
      // A null result still shows the dialog, with artist, album and year set to empty strings
      // rather than null.
      if(trackDetails != null)
      {
         activity.trackInfoArtist = trackDetails.artist;
         activity.trackInfoAlbum = trackDetails.album;
         activity.trackInfoYear = trackDetails.year;
      } else
      {
         // All three fields receive one empty string through the chained assignment.
         activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
      }
      // The Shoutcast field is always cleared here.
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      // The adapter is refreshed after the fields are written and before the dialog is shown.
      activity.refreshListAdapter();
      activity.showingTrackInfo = true;
      // Preparation runs after showingTrackInfo is set and all fields are written.
      activity.prepareTrackInfoDialog();
      activity.showDialog(2);
   }
}
