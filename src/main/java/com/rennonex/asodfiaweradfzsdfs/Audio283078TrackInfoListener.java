/*
 * Completes an Audio283078 track info lookup for one item. It removes DIALOG_PROGRESS, stops the
 * refresh animation and fills the track info fields. It then refreshes the playlist view, sets
 * showingTrackInfo, and prepares and shows DIALOG_TRACK_INFO.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283078TrackInfoListener
        implements TrackInfoListener {
    final Audio283078 outer;
    final AudioItem item;

    Audio283078TrackInfoListener(Audio283078 outer,
                   AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(Audio283078.DIALOG_PROGRESS);
        outer.stopRefreshAnimation();

        // Title and description always come from the item, whatever the lookup returned.
        outer.trackInfoTitle = item.title;

        // A null trackInfo blanks artist, album and year, so an earlier track's values are not
        // shown.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // Always cleared on this path.
        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;

        outer.refreshPlaylistView();

        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(Audio283078.DIALOG_TRACK_INFO);
    }
}
