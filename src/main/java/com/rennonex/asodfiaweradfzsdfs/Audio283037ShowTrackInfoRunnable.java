package com.rennonex.asodfiaweradfzsdfs;

final class Audio283037ShowTrackInfoRunnable implements Runnable {

    final Audio283037 owner;
    final AudioItem item;

    Audio283037ShowTrackInfoRunnable(final Audio283037 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Used when no fetched info exists. Only the item's title and description are shown, and the
     * other fields are blanked before binding.
     */
    @Override public final void run() {
        // Ensure the dialog is removed.
        owner.removeDialog(3);
        // Clear the current TrackInfo display.
        owner.clearTrackInfo();
        owner.refreshTrackInfo();
        // Fill the TrackInfo with Item data.
        owner.trackInfoTitle = item.title;
        // Set TrackInfo data.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Bind the views with the TrackInfo data
        owner.bindTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
