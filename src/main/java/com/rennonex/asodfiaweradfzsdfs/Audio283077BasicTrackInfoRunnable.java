/*
 * Fallback for Audio283077 used instead of the loaded-details path. It removes
 * DIALOG_FETCH_PROGRESS, stops the refresh animation and prepares DIALOG_TRACK_INFO before any
 * field is written. It then fills the fields, refreshes the playlist view, sets showingTrackInfo
 * and shows the dialog.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * Shows the track-info dialog with only the item's title and description; all other fields are
 * blanked so nothing carries over.
 */
final class Audio283077BasicTrackInfoRunnable implements Runnable {
    final Audio283077 audio;
    final AudioItem item;
    
    Audio283077BasicTrackInfoRunnable(Audio283077 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio283077.DIALOG_FETCH_PROGRESS);
        audio.stopRefreshAnimation();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The view is refreshed only after every field is written.
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio283077.DIALOG_TRACK_INFO);
    }
}
