package com.rennonex.asodfiaweradfzsdfs;

final class Audio283097$18 implements Runnable
{
    final Audio283097 this$0;
    final AudioItem val$a;

    Audio283097$18(Audio283097 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.stopRefreshAnimation();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.refreshList();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
