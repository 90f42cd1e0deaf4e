/*
 * Connects a metadata fetch for one item to the Audio283085 activity. Results go to showTrackInfo,
 * and the html from an error with code -3 or -1 is kept in lastBadHtml.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283085MetadataListener
  implements MetadataFetchTask.Listener
{
  final Audio283085 audio;
  final AudioItem item;

  Audio283085MetadataListener(Audio283085 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    this.audio.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String html, int code)
  {
    switch (code)
    {
    // Only codes -3 and -1 keep the returned HTML; other error codes are ignored.
    case -3:
    case -1:
      this.audio.lastBadHtml = html;
      break;
    default:
      break;
    }
  }
}
