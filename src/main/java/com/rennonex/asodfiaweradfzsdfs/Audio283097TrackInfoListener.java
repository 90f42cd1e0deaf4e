/*
 * TrackInfoListener for Audio283097 that shows DIALOG_TRACK_INFO for one AudioItem once a lookup
 * returns. It closes the waiting dialog, stops the refresh animation and fills the shared
 * trackInfo fields. Then it refreshes the list, sets showingTrackInfo and prepares the dialog
 * before showing it.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283097TrackInfoListener implements TrackInfoListener
{
    final Audio283097 activity;
    final AudioItem item;

    Audio283097TrackInfoListener(Audio283097 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        activity.removeDialog(AudioPlaylistScreen.DIALOG_GETTING_TRACK_INFO);
        activity.stopRefreshAnimation();
        activity.trackInfoTitle = item.title;
        // A null info leaves artist, album and year as empty strings, so earlier values are not
        // kept.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshList();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(AudioPlaylistScreen.DIALOG_TRACK_INFO);
    }
}
