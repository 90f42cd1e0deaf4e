package com.rennonex.asodfiaweradfzsdfs;

final class Audio283012$17 implements TrackInfoListener {

   final AudioItem item;
   final Audio283012 this$0;

   Audio283012$17(Audio283012 this$0, AudioItem audioitem)
   {
      this.this$0 = this$0;
      item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackDetails)
   {
      this$0.removeDialog(3);
      this$0.hideRefreshAction();
      this$0.trackInfoTitle = item.title;
      // A null result still shows the dialog, with artist, album and year set to empty strings
      // rather than null.
      if(trackDetails != null)
      {
         this$0.trackInfoArtist = trackDetails.artist;
         this$0.trackInfoAlbum = trackDetails.album;
         this$0.trackInfoYear = trackDetails.year;
      } else
      {
         this$0.trackInfoArtist = this$0.trackInfoAlbum = this$0.trackInfoYear = "";
      }
      // The Shoutcast field is always cleared here.
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = item.description;
      this$0.refreshListAdapter();
      this$0.showingTrackInfo = true;
      this$0.prepareTrackInfoDialog();
      this$0.showDialog(2);
   }
}
