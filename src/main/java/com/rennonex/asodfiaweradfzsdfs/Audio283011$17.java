package com.rennonex.asodfiaweradfzsdfs;

final class Audio283011$17 implements TrackInfoListener
{
	final Audio283011 this$0;
    final AudioItem val$item;

	Audio283011$17(Audio283011 audio283011, AudioItem audioitem) {
        this$0 = audio283011; val$item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed and the refresh progress stopped first.
        this$0.removeDialog(3);
        this$0.hideRefreshAction();
        this$0.trackInfoTitle = val$item.title;
        // A null trackinfo still shows dialog 2, with artist, album and year blanked.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshPlaylistList();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
