package com.rennonex.asodfiaweradfzsdfs;

final class Audio283035$18
    implements Runnable
{
    Audio283035$18(Audio283035 audio283035_1, AudioItem audioItem)
    {
        activity = audio283035_1;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Shows the track dialog with only the item's title and description. Artist, album, year
        // and Shoutcast fields are left empty.
        activity.removeDialog(3);
        activity.hideRefreshMenuItem();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackList();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio283035 activity;
    final AudioItem item;
}
