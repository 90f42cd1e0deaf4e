/*
 * Fallback Runnable for Audio283035 that shows the track info dialog with only the item's data. It
 * removes dialog 3, hides the refresh menu item, prepares the dialog, fills the fields, redraws
 * the track list and shows dialog 2.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283035BasicTrackInfoRunnable
    implements Runnable
{
    Audio283035BasicTrackInfoRunnable(Audio283035 activity, AudioItem audioItem)
    {
        this.activity = activity;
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

    /**
     * The fields are declared after the methods. Both are final and set once in the constructor.
     */
    final Audio283035 activity;
    final AudioItem item;
}
