/*
 * A Runnable that shows the track-info dialog for one item with only its title and description. It
 * removes dialog 3, hides the refresh menu item and blanks the other track fields, then refreshes
 * the playlist adapter, marks info as showing and opens dialog 2.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class ShowTrackInfoWithoutDetails implements Runnable {
    private final Audio283080 audio;
    private final AudioItem item;

    ShowTrackInfoWithoutDetails(Audio283080 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.hideRefreshMenuItem();
        audio.prepareTrackInfoDialog();
        // The fields are set before showDialog so the dialog reads this item's values and not
        // those left from an earlier track.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistAdapter();

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
