package com.rennonex.asodfiaweradfzsdfs;

final class TrackInfoFallbackTask implements Runnable
{
   final Audio283026 owner;
   final AudioItem item;

   TrackInfoFallbackTask(Audio283026 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   /**
    * Leaves the same fields as TrackInfoCallback with null track info, but readies the dialog
    * before the fields are filled.
    */
   @Override
   public final void run()
   {
      owner.removeDialog(Audio283026.DIALOG_GETTING_INFO_ID);

      owner.stopRefreshAnimation();
      owner.prepareTrackInfoDialog();

      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.setupRecyclerView();
      owner.showingTrackInfo = true;
      owner.showDialog(Audio283026.DIALOG_SHOW_METADATA_ID);
   }
}
