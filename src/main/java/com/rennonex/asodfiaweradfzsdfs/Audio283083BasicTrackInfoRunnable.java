/*
 * Runnable that replaces dialog 3 with dialog 2 and fills the activity's track info fields from
 * the item alone. It calls prepareTrackInfoDialog before the fields are set, whereas the lookup
 * listener calls it after filling them.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283083BasicTrackInfoRunnable implements Runnable
{

    final Audio283083 activity;
    final AudioItem item;

    Audio283083BasicTrackInfoRunnable(Audio283083 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // This is the fallback when no track info is available. Only title and description come
        // from the item, and every other field is blanked before dialog 2 is shown.
        activity.removeDialog(3);
        activity.hideRefreshAction();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshPlaylistView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
