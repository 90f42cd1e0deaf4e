/*
 * Receives the result of a track info lookup for one item and moves the activity from dialog 3 to
 * dialog 2. Title and description always come from the item, artist, album and year come from the
 * result, and the shoutcast field is cleared. Unlike the basic runnable, it runs
 * prepareTrackInfoDialog after the fields are filled.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283083TrackInfoListener implements TrackInfoListener {
    final Audio283083 activity;
    final AudioItem item;

    Audio283083TrackInfoListener(Audio283083 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fills the track info fields and shows dialog 2. A null result blanks artist, album and year,
     * so values from an earlier item do not carry over.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // removeDialog discards the managed dialog, so the next showDialog(3) creates it again.
        this.activity.removeDialog(3);
        this.activity.hideRefreshAction();
        this.activity.trackInfoTitle = this.item.title;
        if (info != null)
        {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Cleared on both branches, so dialog 2 never shows an earlier value here.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshPlaylistView();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
