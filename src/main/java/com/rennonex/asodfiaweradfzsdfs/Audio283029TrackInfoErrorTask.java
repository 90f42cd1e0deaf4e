/*
 * Runnable bound to one Audio283029 that reports a failed track info lookup. It holds no item and
 * leaves the activity's track info fields as they were.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.widget.Toast;

/**
 * Removes dialog 3, then shows a long toast in its place.
 */
final class Audio283029TrackInfoErrorTask implements Runnable {
    final Audio283029 owner;
    
    Audio283029TrackInfoErrorTask(Audio283029 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
    	this.owner.removeDialog(Audio283029.GETTING_TRACK_INFO_DIALOG);
    	Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
