/*
 * Passes the results of a metadata fetch for one AudioItem back to its Audio283029 owner. Metadata
 * goes to showTrackInfo, and the message from some errors is stored on the owner.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class MetadataDownloadListener implements MetadataFetchTask.Listener {
    final Audio283029 owner;
    final AudioItem item;

    MetadataDownloadListener(Audio283029 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        // Passes the item along with the metadata, so the owner knows which track it describes.
        this.owner.showTrackInfo(this.item, metadata);
    }
    
    @Override
    public final void onError(String errorMessage, int errorCode) {
    	// Only codes -3 and -1 keep the message in lastBadHtml. All other codes are ignored.
    	switch (errorCode) {
			case -3:
			case -1:
				this.owner.lastBadHtml = errorMessage;
				break;
			default:
				break;
    	}
    }
}
