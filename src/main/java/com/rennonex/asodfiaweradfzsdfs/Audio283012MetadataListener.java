/*
 * Listener for a stream metadata fetch on one Audio283012 item. It forwards success to
 * showTrackInfo and stores the URL in lastBadHtml for error -3 or -1.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283012MetadataListener implements MetadataFetchTask.Listener {

   final AudioItem item;
   final Audio283012 activity;

   Audio283012MetadataListener(Audio283012 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadata(StreamMetadata metadata)
   {
      // Passes the item captured when the fetch began, not whichever item is current when the
      // result arrives.
      activity.showTrackInfo(item, metadata);
   }

   @Override
   public final void onError(String url, int error)
   {
      switch(error)
      {
      // Only error codes -3 and -1 keep the URL in lastBadHtml; any other failure is ignored.
      case -3: 
      case -1: 
         activity.lastBadHtml = url;
         break;
      }
   }
}
