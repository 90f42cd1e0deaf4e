package com.rennonex.asodfiaweradfzsdfs;

final class Audio283035$17 implements TrackInfoListener
{
    Audio283035$17(Audio283035 audio283035_1, AudioItem audioItem)
    {
        activity = audio283035_1;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The refresh progress is stopped before the fields are set.
        // The fields are filled before prepareTrackInfoDialog and showDialog(2).
        activity.removeDialog(3);
        activity.hideRefreshMenuItem();
        activity.trackInfoTitle = item.title;
        // A null trackinfo gives empty strings, never nulls.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackList();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    final Audio283035 activity;
    final AudioItem item;
}
