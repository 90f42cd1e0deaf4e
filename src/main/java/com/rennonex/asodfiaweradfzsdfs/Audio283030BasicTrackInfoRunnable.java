/*
 * Fallback Runnable for Audio283030 that uses the literal dialog ids 3 and 2. It removes dialog 3,
 * stops the refresh animation and shows dialog 2 with only the item's title and description.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283030BasicTrackInfoRunnable implements Runnable
{
  final AudioItem   item;
  
  final Audio283030 outer;
  
  Audio283030BasicTrackInfoRunnable(Audio283030 audio, AudioItem audioItem)
  {
    this.outer = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.stopRefreshAnimation();
    // Runs before the fields below are assigned. Audio283030TrackInfoListener calls it after
    // assigning them.
    this.outer.prepareTrackInfoDialog();
    // With no track info, only the item's title and description are kept. Every other field is
    // blanked so earlier values do not show.
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.refreshTrackList();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
