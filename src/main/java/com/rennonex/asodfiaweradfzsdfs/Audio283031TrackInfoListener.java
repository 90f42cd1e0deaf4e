/*
 * Tag lookup callback for one AudioItem of Audio283031. It stops the refresh animation, copies the
 * result into the owner's track info fields, redraws the list and sets showingTrackInfo. All of
 * this happens before the dialog is prepared and dialog 2 is shown.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283031TrackInfoListener implements TrackInfoListener {
    final Audio283031 owner;
    final AudioItem item;
    
    Audio283031TrackInfoListener(Audio283031 app, AudioItem audioItem) {
        owner = app;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        // Stops the refresh animation, since the lookup is done.
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year blank rather than keeping the previous
        // track's values.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // This is always cleared, and title and description always come from the item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Redraws the list after the fields change.
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        // display the track info dialog
        owner.showDialog(2);
    }
}
