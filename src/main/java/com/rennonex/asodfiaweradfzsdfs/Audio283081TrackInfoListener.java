/*
 * Completes an Audio283081 track info lookup for one item. It hides the refresh action, and takes
 * title and description from the item and artist, album and year from the lookup. It then
 * refreshes the track list, sets showingTrackInfo, and prepares and shows the dialog.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283081TrackInfoListener implements TrackInfoListener {
    
    final Audio283081 	activity;
    final AudioItem 	item;
    
    Audio283081TrackInfoListener(Audio283081 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    /**
     * Replaces dialog 3 with dialog 2. Null track info leaves artist, album and year empty, and
     * shoutcast is always cleared. The fields are set before the dialog is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo ti) {
        activity.removeDialog(3);
        activity.hideRefreshAction();
        activity.trackInfoTitle = item.title;
        if (null != ti) {
            activity.trackInfoArtist = ti.artist;
            activity.trackInfoAlbum = ti.album;
            activity.trackInfoYear = ti.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackList();
        // Set after the track list refresh and before prepareTrackInfoDialog.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
