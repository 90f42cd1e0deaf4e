/*
 * Closes the getting-track-info dialog, stops the refresh animation and shows the track info
 * dialog filled only from the audio item's own title and description.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * Shows the track info dialog using only the title and description
 * of the audio item itself.
 */
final class AudioItemRunnable implements Runnable {
    final Audio283032 audio;
    final AudioItem audioItem;

    AudioItemRunnable(Audio283032 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio283032.GETTING_TRACK_INFO_DIALOG);
        audio.stopRefreshAnimation();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = audioItem.title;
        // Artist, album, year and shoutcast are blanked so values left on the shared Audio283032
        // fields by an earlier track do not show.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.refreshList();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio283032.SHOW_TRACK_INFO_DIALOG);
    }
}
