package com.rennonex.asodfiaweradfzsdfs;

final class Audio283012$16 implements MetadataFetchTask.Listener {

   final AudioItem item;
   final Audio283012 this$0;

   Audio283012$16(Audio283012 this$0, AudioItem audioitem)
   {
      this.this$0 = this$0;
      item = audioitem;
   }

   @Override
   public final void onMetadata(StreamMetadata metadata)
   {
      this$0.showTrackInfo(item, metadata);
   }

   @Override
   public final void onError(String html, int error)
   {
      switch(error)
      {
      // Only error codes -3 and -1 keep the HTML in lastBadHtml; any other failure is ignored.
      case -3: 
      case -1: 
         this$0.lastBadHtml = html;
         break;
      }
   }
}
