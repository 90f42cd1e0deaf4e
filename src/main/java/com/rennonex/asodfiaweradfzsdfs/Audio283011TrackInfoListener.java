/*
 * Handles the tag read result for one Audio283011 item. It writes the item's title and description
 * and the tags' artist, album and year into the activity's fields, refreshes the playlist list,
 * and then prepares and shows the track info dialog.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283011TrackInfoListener implements TrackInfoListener
{
	final Audio283011 activity;
    final AudioItem item;

	Audio283011TrackInfoListener(Audio283011 activity, AudioItem item) {
        this.activity = activity; this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the refresh progress stopped first.
        activity.removeDialog(Audio283011.GETTING_TRACK_INFO_DIALOG);
        activity.hideRefreshAction();
        // The title always comes from the captured item, not from the tags.
        activity.trackInfoTitle = item.title;
        // A null trackInfo still shows dialog 2, with artist, album and year blanked.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is emptied on every tag result.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshPlaylistList();
        // The flag is raised and the dialog prepared only after every field is written, so
        // preparation sees this item's values.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(Audio283011.TRACK_INFO_DIALOG);
    }
}
