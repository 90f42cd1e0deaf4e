package com.rennonex.asodfiaweradfzsdfs;

final class Audio283017$16 implements MetadataFetchTask.Listener {
  final Audio283017 activity;
  final AudioItem item;

  Audio283017$16(Audio283017 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata) {
    activity.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String text, int status) {
    // Statuses -3 and -1 both keep the text in lastBadHtml. Any other status is ignored.
    switch (status) {
      case -3:
        // FALL THROUGH

      case -1:
        activity.lastBadHtml = text;
        break;
    }
  }
}
