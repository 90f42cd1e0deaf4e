package com.rennonex.asodfiaweradfzsdfs;

final class Audio283012$18 implements Runnable {

   final AudioItem item;
   final Audio283012 this$0;

   Audio283012$18(Audio283012 this$0, AudioItem audioitem)
   {
      this.this$0 = this$0;
      item = audioitem;
   }

   @Override
   public final void run()
   {
      this$0.removeDialog(3);
      this$0.hideRefreshAction();
      this$0.prepareTrackInfoDialog();
      this$0.trackInfoTitle = item.title;
      // Used when no track details are available: only the item's title and description are
      // filled, the other fields are blank.
      this$0.trackInfoArtist = this$0.trackInfoAlbum = this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = item.description;
      this$0.refreshListAdapter();
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
   }
}
