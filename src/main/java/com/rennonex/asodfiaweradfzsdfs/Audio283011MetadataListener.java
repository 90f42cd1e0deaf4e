/*
 * Listener for a stream metadata fetch on one Audio283011 item. Success goes to Audio283011's
 * static onTrackInfoReady together with the captured item. Failure with code -3 or -1 records the
 * URL in lastBadHtml.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283011MetadataListener implements MetadataFetchTask.Listener {
	final Audio283011 activity;
    final AudioItem item;

	Audio283011MetadataListener(Audio283011 activity, AudioItem item) {
        this.activity = activity; this.item = item;
    }
    
    @Override
    public final void onMetadata(StreamMetadata metadata) {
        // onTrackInfoReady is called on the class, so the activity is passed in explicitly,
        // alongside the item chosen when the fetch started.
        Audio283011.onTrackInfoReady(activity, item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the URL. Any other code leaves lastBadHtml holding its
        // previous value.
        switch (code) {
        case -3:
        case -1:
            activity.lastBadHtml = url;
            break;
        default:
            break;
        }
    }
}
