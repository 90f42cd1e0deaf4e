/*
 * Forwards stream metadata for one item to showTrackInfo on the given Audio283084. On codes -3 or
 * -1 it stores the url argument in lastBadHtml.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283084MetadataListener implements MetadataFetchTask.Listener {
  final Audio283084 audio;
  final AudioItem item;

  Audio283084MetadataListener(Audio283084 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(StreamMetadata streamMetadata) {
    audio.showTrackInfo(item, streamMetadata);
  }

  @Override
  public final void onError(String url, int errorCode) {
    // only codes -3 and -1 keep the message; every other code is ignored
    switch (errorCode) {
      case -3:
      case -1:
	audio.lastBadHtml = url;
	break;
      default:
	break;
    }
  }
}
