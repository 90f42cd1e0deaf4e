package com.rennonex.asodfiaweradfzsdfs;

/**
 * Handler to run when track info has been fetched and placed in a track info object.
 */
final class AudioItemLoadCallback implements TrackInfoListener {
    final Audio283032 audio;
    final AudioItem audioItem;

    AudioItemLoadCallback(Audio283032 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(Audio283032.GETTING_TRACK_INFO_DIALOG);
        audio.stopRefreshAnimation();

        // Title and description always come from the audio item. Artist, album and year come from
        // trackInfo, or are empty when it is null.
        audio.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;

        // The fields must be set before redrawing the list and showing the dialog, or it shows the
        // previous track.
        audio.refreshList();
        audio.showingTrackInfo = true;

        audio.prepareTrackInfoDialog();
        audio.showDialog(Audio283032.SHOW_TRACK_INFO_DIALOG);
    }
}
