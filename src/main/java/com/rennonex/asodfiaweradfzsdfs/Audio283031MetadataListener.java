/*
 * MetadataFetchTask listener tied to one Audio283031 and one AudioItem. Successful metadata is
 * handed to showTrackInfo with the stored item. Errors never show anything and at most update
 * lastBadHtml, so a later error with code -3 or -1 overwrites the earlier html.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283031MetadataListener implements MetadataFetchTask.Listener {
    final Audio283031 owner;
    final AudioItem item;
    
    Audio283031MetadataListener(Audio283031 app, AudioItem audioItem) {
        owner = app;
        item = audioItem;
    }
    
    @Override
    public final void onMetadata(StreamMetadata data) {
        owner.showTrackInfo(item, data);
    }
    
    @Override
    public final void onError(
            String html, 
            int errorCode) {
        // Only error codes -3 and -1 keep the returned html on the owner. Other codes are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                // remember the html returned with this error
                owner.lastBadHtml = html;
                break;
                        
            default:
                break;
        }
    }
}
