/*
 * Fallback for the Audio283040 screen that shows the track info dialog from the item's own title
 * and description. It removes DIALOG_GETTING_TRACK_INFO, stops the refresh animation and blanks
 * artist, album, year and shoutcast. It then redraws the list and opens DIALOG_TRACK_INFO.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * Opens the track info dialog from the item alone, with no looked-up details.
 */
final class Audio283040BasicTrackInfoRunnable implements Runnable {
    final Audio283040 owner;

    final AudioItem item;

    Audio283040BasicTrackInfoRunnable(Audio283040 audio, AudioItem audioItem) {
        super();
        this.owner = audio;
    	this.item = audioItem;
    }

	@Override
	public final void run() {
        this.owner.removeDialog(AudioPlaylistScreen.DIALOG_GETTING_TRACK_INFO);
        this.owner.stopRefreshAnimation();
        // The dialog is prepared before the fields are filled here, unlike the loaded-info path,
        // which prepares after refreshList.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        // These are blanked so values from a track shown earlier do not stay in the dialog.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshList();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(AudioPlaylistScreen.DIALOG_TRACK_INFO);
    }
}
