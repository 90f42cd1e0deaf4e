/*
 * Completes an Audio283040 track info lookup for one item. It removes DIALOG_GETTING_TRACK_INFO,
 * stops the refresh animation and writes the item's title and description with the looked-up
 * artist, album and year into the screen. It then clears shoutcast, redraws the list and shows
 * DIALOG_TRACK_INFO. Unlike the basic runnable, prepareTrackInfoDialog runs here only after every
 * field is set.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283040TrackInfoListener implements TrackInfoListener {
    final Audio283040 owner;
    final AudioItem item;

    Audio283040TrackInfoListener(Audio283040 audio, AudioItem audioItem) {
        super();
        this.owner = audio;
    	this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 opens with the loaded details.
        this.owner.removeDialog(AudioPlaylistScreen.DIALOG_GETTING_TRACK_INFO);
        this.owner.stopRefreshAnimation();
        this.owner.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog, using the item's title and description with
        // blank artist, album and year.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Cleared on both branches, so a shoutcast value from an earlier result is never shown.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshList();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(AudioPlaylistScreen.DIALOG_TRACK_INFO);
    }
}
