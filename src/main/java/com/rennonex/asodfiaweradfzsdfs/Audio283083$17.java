package com.rennonex.asodfiaweradfzsdfs;

final class Audio283083$17 implements TrackInfoListener {
    final Audio283083 activity;
    final AudioItem item;

    Audio283083$17(Audio283083 audio283083, AudioItem audioitem)
    {
        this.activity = audio283083;
        this.item = audioitem;
    }

    /**
     * Fills the track info fields and shows dialog 2. A null result blanks artist, album and year,
     * so values from an earlier item do not carry over.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // removeDialog discards the managed dialog, so the next showDialog(3) creates it again.
        this.activity.removeDialog(3);
        this.activity.hideRefreshAction();
        this.activity.trackInfoTitle = this.item.title;
        if (trackinfo != null)
        {
            this.activity.trackInfoArtist = trackinfo.artist;
            this.activity.trackInfoAlbum = trackinfo.album;
            this.activity.trackInfoYear = trackinfo.year;
        } else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshPlaylistView();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
