/*
 * Ties a metadata fetch for one item to its Audio283081 screen. onMetadata passes the item and the
 * result to showTrackInfo, and onError may keep the url in lastBadHtml.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283081MetadataListener implements MetadataFetchTask.Listener {
    
    final Audio283081 	activity;
    final AudioItem 	item;
    
    Audio283081MetadataListener(Audio283081 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onMetadata(StreamMetadata meta) {
        activity.showTrackInfo(item, meta);
    }
    
    /**
     * Only error types -3 and -1 keep the URL in lastBadHtml. All other types are ignored.
     */
    @Override
    public final void onError(String url, int errorType) {
        switch (errorType) {
            case -3:
            case -1:
                activity.lastBadHtml = url;
                break;
            default:
        }
    }
}
