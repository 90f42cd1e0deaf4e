/*
 * Hands fetched stream metadata to the owner's showTrackInfo for the given item; on error, codes
 * -3 and -1 keep the returned HTML in lastBadHtml, others are ignored.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class TrackInfoDownloadListener implements MetadataFetchTask.Listener
{
   final Audio283026 owner;
   final AudioItem item;

   TrackInfoDownloadListener(Audio283026 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onMetadata(StreamMetadata meta) {
      owner.showTrackInfo(item, meta);
   }

   @Override
   public final void onError(String html, int result) {
      switch(result)
      {
         case -3:
         case -1:
            owner.lastBadHtml = html;
            break;
      }
   }
}
