/*
 * Tag lookup callback for one AudioItem of Audio283035. It removes dialog 3, hides the refresh
 * menu item, and copies title and description from the item and artist, album and year from the
 * TrackInfo. It then clears Shoutcast, redraws the track list and sets showingTrackInfo before
 * showing dialog 2.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283035TrackInfoListener implements TrackInfoListener
{
    Audio283035TrackInfoListener(Audio283035 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The refresh progress is stopped before the fields are set.
        // The fields are filled before prepareTrackInfoDialog and showDialog(2).
        activity.removeDialog(3);
        activity.hideRefreshMenuItem();
        activity.trackInfoTitle = item.title;
        // A null trackInfo gives empty strings, never nulls.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The track list is redrawn after the fields change.
        activity.refreshTrackList();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    /**
     * Both fields are final and set only in the constructor.
     */
    final Audio283035 activity;
    final AudioItem item;
}
