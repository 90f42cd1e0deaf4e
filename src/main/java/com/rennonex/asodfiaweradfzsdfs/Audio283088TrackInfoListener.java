/*
 * TrackInfoListener for Audio283088 that runs when a lookup finishes. It closes dialog 3 and
 * collapses the refresh action. It writes title and description from the stored AudioItem and
 * artist, album and year from the result. Then it refreshes the playlist view and opens dialog 2
 * with showingTrackInfo set.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283088TrackInfoListener
        implements TrackInfoListener {
    final Audio283088 audio;
    final AudioItem item;

    Audio283088TrackInfoListener(Audio283088 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo details) {
        // A null details object leaves artist, album and year empty. The fields are set before
        // prepareTrackInfoDialog and showDialog, so the dialog shows the new values.
        audio.removeDialog(3);
        audio.collapseRefreshAction();
        audio.trackInfoTitle = item.title;
        if (details != null) {
            audio.trackInfoArtist = details.artist;
            audio.trackInfoAlbum = details.album;
            audio.trackInfoYear = details.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on every call, whatever the result holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
