package com.rennonex.asodfiaweradfzsdfs;

final class Audio283011$18 implements Runnable {
	final Audio283011 this$0;
    final AudioItem val$item;

	Audio283011$18(Audio283011 audio283011, AudioItem audioitem) {
        this$0 = audio283011; val$item = audioitem;
    }

    @Override
    public final void run() {
        // Only the item's title and description are shown. Here prepareTrackInfoDialog runs before
        // the fields are filled, not after.
        this$0.removeDialog(3);
        this$0.hideRefreshAction();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoAlbum = "";
        this$0.trackInfoArtist = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshPlaylistList();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
