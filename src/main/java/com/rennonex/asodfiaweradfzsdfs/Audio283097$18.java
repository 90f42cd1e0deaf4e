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
        Audio283097.access$5100(this$0);
        Audio283097.access$5300(this$0);
        this$0.infoTitle = val$a.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$a.description;
        Audio283097.access$4900(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
