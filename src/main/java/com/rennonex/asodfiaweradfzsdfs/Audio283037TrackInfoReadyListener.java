/*
 * Finishes a track info lookup for one AudioItem on an Audio283037 screen. It closes dialog 3,
 * hides the refresh action and writes the item and lookup values into the owner's trackInfo
 * fields. It then redraws the list and opens dialog 2. Every owner field is written before
 * prepareTrackInfoDialog and showDialog run.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283037TrackInfoReadyListener implements TrackInfoListener {

    final Audio283037 owner;
    final AudioItem item;

    Audio283037TrackInfoReadyListener(com.rennonex.asodfiaweradfzsdfs.Audio283037 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and year
     * empty, while title and description always come from the item.
     */
    @Override public final void onTrackInfo(final TrackInfo trackInfo) {
        // Ensure the dialog is removed.
        owner.removeDialog(3);
        // Stop the refresh progress.
        owner.hideRefreshAction();
        // Fill the TrackInfo with Item data.
        owner.trackInfoTitle = item.title;
        // Set TrackInfo data.
        owner.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
        owner.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
        owner.trackInfoYear = trackInfo != null ? trackInfo.year : "";
        // Always cleared here, so a shoutcast value from an earlier result does not carry into
        // this dialog.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Redraw the list.
        owner.refreshList();
        // Set after the list is redrawn and before the dialog is prepared and shown.
        owner.showingTrackInfo = true;
        // Ready the dialog for the result.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
