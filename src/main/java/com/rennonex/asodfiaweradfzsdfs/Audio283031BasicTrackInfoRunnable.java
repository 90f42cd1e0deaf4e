/*
 * Fallback Runnable for Audio283031 that uses literal dialog ids. It removes dialog 3, stops the
 * refresh animation, prepares the track info dialog, fills the fields from the item and shows
 * dialog 2.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283031BasicTrackInfoRunnable implements Runnable {
    final Audio283031 owner;
    final AudioItem item;

    Audio283031BasicTrackInfoRunnable(Audio283031 app, AudioItem audioItem) {
        this.owner = app;
        this.item = audioItem;
    }

    /**
     * This is the same as the track-info callback without track data: only the title and
     * description come from the item, and the other fields are blank.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        // Set before showDialog, so it is already true when dialog 2 opens.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
