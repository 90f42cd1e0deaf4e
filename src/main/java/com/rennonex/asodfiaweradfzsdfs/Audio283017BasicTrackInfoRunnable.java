/*
 * Fallback runnable for Audio283017. It removes PROGRESS_DIALOG, hides the refresh button, blanks
 * the tag fields, fills title and description from the captured item, refreshes the playlist
 * adapter and opens TRACK_INFO_DIALOG.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283017BasicTrackInfoRunnable implements Runnable {
  final Audio283017 activity;
  final AudioItem item;

  Audio283017BasicTrackInfoRunnable(Audio283017 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    // Same result as a null track info: only the title and description come from the item.
    activity.removeDialog(Audio283017.PROGRESS_DIALOG);
    // The refresh button is hidden on this path as well.
    activity.hideRefreshButton();
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The adapter is refreshed before the flag is raised and the dialog is shown.
    activity.refreshPlaylistAdapter();
    activity.showingTrackInfo = true;
    activity.showDialog(Audio283017.TRACK_INFO_DIALOG);
  }
}
