/*
 * Fallback Runnable for Audio283025. It closes the progress dialog, hides the refresh action and
 * shows the track info dialog using only the item's title and description, with artist, album,
 * year and Shoutcast blanked.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283025BasicTrackInfoRunnable implements Runnable
{
    final Audio283025 owner;
    final AudioItem item;
    
    Audio283025BasicTrackInfoRunnable(Audio283025 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(Audio283025.PROGRESS_GETTING_TRACK_INFO);
        owner.hideRefreshAction();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        // Set before showDialog, so the flag is already true when the dialog opens.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio283025.DIALOG_TRACK_INFO);
    }
}
