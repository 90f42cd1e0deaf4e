package com.rennonex.asodfiaweradfzsdfs;

final class Audio283081$17 implements TrackInfoListener {
    
    final Audio283081 	activity;
    final AudioItem 	item;
    
    Audio283081$17(Audio283081 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    /**
     * Replaces dialog 3 with dialog 2. Null track info leaves artist, album and year empty, and
     * shoutcast is always cleared. The fields are set before refreshTrackInfoViews() reads them.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo ti) {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        if (null != ti) {
            activity.trackInfoArtist = ti.artist;
            activity.trackInfoAlbum = ti.album;
            activity.trackInfoYear = ti.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.updateTrackInfoVisibility();
        activity.showDialog(2);
    }
}
