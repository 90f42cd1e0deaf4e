/*
 * Turns the track info result for one AudioItem into Audio283017's track info dialog. It writes
 * the result into the activity's trackInfo fields, redraws the playlist, sets showingTrackInfo and
 * then prepares and shows the dialog. The item supplies title and description, and the result
 * supplies artist, album and year.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283017TrackInfoListener implements TrackInfoListener {
  final Audio283017 activity;
  final AudioItem item;

  Audio283017TrackInfoListener(Audio283017 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    activity.removeDialog(Audio283017.PROGRESS_DIALOG);
    activity.hideRefreshButton();
    activity.trackInfoTitle = item.title;
    // The refresh progress is stopped before the fields are filled. A null
    // trackInfo leaves artist, album and year blank.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Cleared on every call, because neither the item nor the result supplies a Shoutcast value
    // here.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshPlaylistAdapter();
    activity.showingTrackInfo = true;
    activity.prepareTrackInfoDialog();
    activity.showDialog(Audio283017.TRACK_INFO_DIALOG);
  }
}
