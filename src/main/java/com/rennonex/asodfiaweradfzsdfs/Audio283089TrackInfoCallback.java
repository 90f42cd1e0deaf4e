/*
 * TrackInfoListener for Audio283089 that turns a finished track lookup into the track-info dialog.
 * It removes DIALOG_GETTING_TRACK_INFO and stops the refresh animation, then writes the activity's
 * shared trackInfo fields. After that it refreshes the list, sets showingTrackInfo, and prepares
 * and shows DIALOG_TRACK_INFO.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and year so
 * values from an earlier track never show.
 */
final class Audio283089TrackInfoCallback implements TrackInfoListener {
    final Audio283089 owner;
    final AudioItem item;

    Audio283089TrackInfoCallback(Audio283089 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(Audio283089.DIALOG_GETTING_TRACK_INFO);
        this.owner.stopRefreshAnimation();
        // Title and description always come from the item given to the constructor, not from
        // trackInfo.
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshList();
        // showingTrackInfo and prepareTrackInfoDialog come only after every field has been
        // written.
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(Audio283089.DIALOG_TRACK_INFO);
    }
}
