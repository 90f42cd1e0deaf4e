/*
 * MetadataFetchTask listener tied to one Audio283097 and one AudioItem. Metadata it receives is
 * passed with that item to the activity's showTrackInfo. onError never opens a dialog or a toast.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283097MetadataListener implements MetadataFetchTask.Listener
{
    final Audio283097 activity;
    final AudioItem item;

    Audio283097MetadataListener(Audio283097 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }
    
    /**
     * Only codes -3 and -1 keep the url, in lastBadHtml. For every other code the url is
     * dropped.
     */
    @Override
    public final void onError(final String url, final int code) {
        switch (code) {
            case -3:
            case -1: {
                activity.lastBadHtml = url;
                break;
            }
            default:
                break;
        }
    }
}
