/*
 * MetadataFetchTask listener for one item of Audio283035. Metadata is passed to showTrackInfo with
 * the bound item. An error stores its first argument in lastErrorHtml rather than lastBadHtml.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * Listener bound to one AudioItem. Results go to the given Audio283035.
 */
final class Audio283035MetadataListener implements MetadataFetchTask.Listener
{
    Audio283035MetadataListener(Audio283035 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        switch (code)
        {
        // Only codes -3 and -1 keep the stream URL in lastErrorHtml; other codes are dropped.
        case -3:
        case -1:
            activity.lastErrorHtml = url;
            break;
        // Any other code leaves lastErrorHtml unchanged.
        default:
            break;
        }
    }

    final Audio283035 activity;
    final AudioItem item;
}
