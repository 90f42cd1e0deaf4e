package com.rennonex.asodfiaweradfzsdfs;

final class Audio283085$18
  implements Runnable
{
  final Audio283085 audio;
  final AudioItem item;

  Audio283085$18(Audio283085 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This path has no track info, so artist, album and year are blanked before showDialog(2).
    this.audio.removeDialog(3);
    Audio283085.access$5100(this.audio);
    Audio283085.access$5300(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio283085.access$4900(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
