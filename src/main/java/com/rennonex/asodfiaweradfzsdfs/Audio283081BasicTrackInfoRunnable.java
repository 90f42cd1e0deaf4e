/*
 * Fallback for Audio283081 that opens dialog 2 without looked-up details. Dialog 3 is removed, the
 * refresh action hidden and the dialog prepared before any field is written. The track list is
 * refreshed once the fields hold the item's title and description.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283081BasicTrackInfoRunnable implements Runnable {
    
    final Audio283081 	activity;
    final AudioItem 	item;
    
    Audio283081BasicTrackInfoRunnable(Audio283081 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
     * are set to empty.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideRefreshAction();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackList();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
