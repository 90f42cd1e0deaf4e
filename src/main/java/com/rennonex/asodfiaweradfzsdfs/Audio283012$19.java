package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

final class Audio283012$19 implements Runnable {

   final Audio283012 this$0;

   Audio283012$19(Audio283012 this$0)
   {
      this.this$0 = this$0;
   }

   @Override
   public final void run()
   {
      this$0.removeDialog(3);
      // Shows a message instead of the dialog; 1 is Toast.LENGTH_LONG.
      Toast.makeText(this$0, com.rennonex.asodfiaweradfzsdfs.R.string.unable_to_get_track_info, 1).show();
   }
}
