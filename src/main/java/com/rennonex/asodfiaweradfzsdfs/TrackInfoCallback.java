package com.rennonex.asodfiaweradfzsdfs;

final class TrackInfoCallback implements TrackInfoListener
{
   final Audio283026 owner;
   final AudioItem item;

   TrackInfoCallback(Audio283026 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      owner.removeDialog(Audio283026.DIALOG_GETTING_INFO_ID);

      owner.stopRefreshAnimation();

      // Title and description always come from the item, and the remaining fields come from
      // trackInfo.
      owner.trackInfoTitle = item.title;
      if(trackInfo != null)
      {
         // If there is track info in the track info object, set the controls from it
         owner.trackInfoArtist = trackInfo.artist;
         owner.trackInfoAlbum = trackInfo.album;
         owner.trackInfoYear = trackInfo.year;
         // Cleared in both branches, so a previous track's value never carries over.
         owner.trackInfoShoutcast = "";
      }
      else
      {
         // With no track info, the old values are blanked, not kept.
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
         owner.trackInfoShoutcast = "";
      }
      owner.trackInfoDescription = item.description;
      owner.setupRecyclerView();
      // Set before the track info dialog is shown.
      owner.showingTrackInfo = true;
      owner.prepareTrackInfoDialog();
      owner.showDialog(Audio283026.DIALOG_SHOW_METADATA_ID);
   }
}
