package com.rennonex.asodfiaweradfzsdfs;

/* anonymous class */
final class Audio283025$17 implements TrackInfoListener
{
    final Audio283025 owner;
    final AudioItem item;
    
    Audio283025$17(Audio283025 audioactivity, AudioItem audioitem) {
        owner = audioactivity;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
