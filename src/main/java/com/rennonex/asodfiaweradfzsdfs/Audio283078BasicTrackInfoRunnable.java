/*
 * Fallback for Audio283078 when no lookup result is used. It removes DIALOG_PROGRESS, stops the
 * refresh animation and prepares the track info dialog. It then fills the fields from the item
 * alone, refreshes the playlist view, sets showingTrackInfo and shows DIALOG_TRACK_INFO.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283078BasicTrackInfoRunnable
        implements Runnable {
    final Audio283078 outer;
    final AudioItem item;

    Audio283078BasicTrackInfoRunnable(Audio283078 outer,
                   AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {

        // Fallback with no lookup data: only the item's title and description are shown, and every
        // looked-up field is empty.
        outer.removeDialog(Audio283078.DIALOG_PROGRESS);
        outer.stopRefreshAnimation();
        outer.prepareTrackInfoDialog();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.refreshPlaylistView();

        // Set after the refresh, just before the dialog opens.
        outer.showingTrackInfo = true;
        outer.showDialog(Audio283078.DIALOG_TRACK_INFO);
    }
}
