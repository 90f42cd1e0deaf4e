package com.rennonex.asodfiaweradfzsdfs;

/**
 * Listener bound to one AudioItem. Results go to the given Audio283035.
 */
final class Audio283035$16 implements MetadataFetchTask.Listener
{
    Audio283035$16(Audio283035 audio283035_1, AudioItem audioItem)
    {
        activity = audio283035_1;
        item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        activity.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        // Only codes -3 and -1 keep the error text in lastErrorHtml; other codes are dropped.
        case -3:
        case -1:
            activity.lastErrorHtml = s;
            break;
        default:
            break;
        }
    }

    final Audio283035 activity;
    final AudioItem item;
}
