/*
 * Listener for a stream metadata fetch on one Audio283017 item. Success goes to showTrackInfo with
 * the captured item, and statuses -3 and -1 record the URL.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283017MetadataListener implements MetadataFetchTask.Listener {
  final Audio283017 activity;
  final AudioItem item;

  Audio283017MetadataListener(Audio283017 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata) {
    // Uses the item captured at construction, not the current selection.
    activity.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String url, int status) {
    // Statuses -3 and -1 both keep the URL in lastBadHtml. Any other status is ignored.
    switch (status) {
      case -3:
        // FALL THROUGH

      case -1:
        activity.lastBadHtml = url;
        break;
    }
  }
}
