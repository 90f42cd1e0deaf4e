/*
 * Passes a MetadataFetchTask result for one AudioItem back to Audio283025. Success goes to
 * showTrackInfo, and failures are filtered by code before anything is stored.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283025MetadataListener implements MetadataFetchTask.Listener
{
    final Audio283025 owner;
    final AudioItem item;
    
    Audio283025MetadataListener(Audio283025 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }
    
    /**
     * Only codes -1 and -3 keep the URL, in owner.lastBadHtml; every other code is ignored.
     */
    @Override
    public final void onError(String url, int code)
    {
        switch (code)
        {
            // This default case comes first but still only catches codes other than -1 and -3. It
            // does nothing.
            default:
                break;

            case -1: 
            case -3: 
                owner.lastBadHtml = url;
                break;
        }
    }
}
