package com.rennonex.asodfiaweradfzsdfs;

/**
 * Shows dialog 2 with only the item's title and description. Unlike Audio283089TrackInfoCallback, the dialog
 * is prepared before the fields are set.
 */
final class ShowTrackInfoTask implements Runnable {
    final Audio283089 owner;
    final AudioItem item;
    ShowTrackInfoTask(Audio283089 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio283089.DIALOG_GETTING_TRACK_INFO);
        this.owner.stopRefreshAnimation();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshList();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio283089.DIALOG_TRACK_INFO);
    }
}
