/*
 * Runnable that shows the track-info dialog for one item. It uses only the item's title and
 * description and blanks the artist, album, year and Shoutcast fields.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class ShowBasicTrackInfoTask implements Runnable {
    final Audio283029 owner;
    final AudioItem item;

    ShowBasicTrackInfoTask(Audio283029 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
    	// Dialog 3 is removed and the refresh progress stopped before dialog 2 is shown.
    	this.owner.removeDialog(Audio283029.GETTING_TRACK_INFO_DIALOG);
        this.owner.hideRefreshAction();
        this.owner.prepareTrackInfoDialog();
        // All fields are set before refreshList and showDialog, so that both read this item's
        // values rather than a previous track's.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
     	this.owner.trackInfoAlbum = "";
     	this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshList();
        // The flag is set before showDialog, so it is already true when the dialog is shown.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio283029.TRACK_INFO_DIALOG);
    }
}
