/*
 * Runnable that opens Audio283037's track info dialog for one item when no fetched info exists. It
 * removes dialog 3, hides the refresh action, prepares the dialog, sets the title and description
 * from the item and blanks the rest. It then redraws the list and sets showingTrackInfo before
 * showing dialog 2.
 */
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
        // Stop the refresh progress.
        owner.hideRefreshAction();
        owner.prepareTrackInfoDialog();
        // Fill the TrackInfo with Item data.
        owner.trackInfoTitle = item.title;
        // Set TrackInfo data.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Redraw the list.
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
