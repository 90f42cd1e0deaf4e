/*
 * Completes an Audio283077 track info lookup. It removes DIALOG_FETCH_PROGRESS, stops the refresh
 * animation, and takes title and description from the item and artist, album and year from info.
 * It then refreshes the playlist view, sets showingTrackInfo, and only after that prepares and
 * shows DIALOG_TRACK_INFO.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * Fills the track-info fields of audio from the item and the fetched info, then shows dialog 2.
 */
final class Audio283077TrackInfoListener implements TrackInfoListener {
    final Audio283077 audio;
    final AudioItem item;
        
    Audio283077TrackInfoListener(Audio283077 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(Audio283077.DIALOG_FETCH_PROGRESS);
        audio.stopRefreshAnimation();
        audio.trackInfoTitle = item.title;
        // A null info still blanks artist, album and year, so values from an earlier track do not
        // remain.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Cleared on both branches, since this path never sets a shoutcast value.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();

        audio.showDialog(Audio283077.DIALOG_TRACK_INFO);
    }
}
