/*
 * Runnable that shows Audio283088's track-info dialog 2 for one AudioItem, using only the item's
 * own fields. It closes dialog 3, collapses the refresh action and prepares the dialog. Then it
 * sets the shared trackInfo fields and refreshes the playlist view.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283088BasicTrackInfoRunnable
        implements Runnable {
    final Audio283088 audio;
    final AudioItem item;

    Audio283088BasicTrackInfoRunnable(Audio283088 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows only the item's title and description, with every other track field left empty.
        audio.removeDialog(3);
        audio.collapseRefreshAction();
        // Here prepareTrackInfoDialog is called before the fields are assigned.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
