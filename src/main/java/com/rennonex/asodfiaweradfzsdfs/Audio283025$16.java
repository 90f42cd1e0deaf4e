package com.rennonex.asodfiaweradfzsdfs;

/* anonymous class */
final class Audio283025$16 implements MetadataFetchTask.Listener
{
    final Audio283025 owner;
    final AudioItem item;
    
    Audio283025$16(Audio283025 audioactivity, AudioItem audioitem) {
        owner = audioactivity;
        item = audioitem;
    }
    
    @Override
    public final void onMetadata(StreamMetadata trackinfo) {
        owner.showTrackInfo(item, trackinfo);
    }
    
    /**
     * Only codes -1 and -3 keep the message, in owner.lastBadHtml; every other code is ignored.
     */
    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
            default:
                break;

            case -1: 
            case -3: 
                owner.lastBadHtml = s;
                break;
        }
    }
}
