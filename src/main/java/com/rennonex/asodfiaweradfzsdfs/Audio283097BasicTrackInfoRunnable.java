/*
 * Runnable for Audio283097 that shows the track-info dialog using only an AudioItem's title and
 * description. It removes DIALOG_GETTING_TRACK_INFO, stops the refresh animation and calls
 * prepareTrackInfoDialog before the fields are written. Then it blanks the other fields, refreshes
 * the list and shows DIALOG_TRACK_INFO with showingTrackInfo set.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283097BasicTrackInfoRunnable implements Runnable
{
    final Audio283097 activity;
    final AudioItem item;

    Audio283097BasicTrackInfoRunnable(Audio283097 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(AudioPlaylistScreen.DIALOG_GETTING_TRACK_INFO);
        activity.stopRefreshAnimation();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshList();
        activity.showingTrackInfo = true;
        activity.showDialog(AudioPlaylistScreen.DIALOG_TRACK_INFO);
    }
}
