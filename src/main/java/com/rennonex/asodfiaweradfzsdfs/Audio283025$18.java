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
        Audio283025.access$5100(owner);
        Audio283025.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio283025.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
