/*
 * Tag lookup callback for one item of Audio283025. It closes the progress dialog and hides the
 * refresh action. It then fills the activity's track info fields from the item and the TrackInfo,
 * clearing artist, album and year when the TrackInfo is null.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283025TrackInfoListener implements TrackInfoListener
{
    final Audio283025 owner;
    final AudioItem item;
    
    Audio283025TrackInfoListener(Audio283025 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(Audio283025.PROGRESS_GETTING_TRACK_INFO);
        owner.hideRefreshAction();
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
        // Shoutcast is always cleared, since neither source supplies it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio283025.DIALOG_TRACK_INFO);
    }
}
