package com.rennonex.asodfiaweradfzsdfs;

/* anonymous class */
final class Audio283025$18 implements Runnable
{
    final Audio283025 owner;
    final AudioItem item;
    
    Audio283025$18(Audio283025 audioactivity, AudioItem audioitem) {
        owner = audioactivity;
        item = audioitem;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideRefreshAction();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
