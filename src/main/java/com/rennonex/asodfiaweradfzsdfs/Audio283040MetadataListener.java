/*
 * Hands the StreamMetadata fetched for one item to Audio283040.showTrackInfo along with that item,
 * and on failure may keep the returned text on the screen.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * Receives the metadata download result for a single item.
 */
final class Audio283040MetadataListener implements MetadataFetchTask.Listener {
    final Audio283040 owner;
    final AudioItem item;

    Audio283040MetadataListener(Audio283040 audio, AudioItem audioItem) {
        super();
        this.owner = audio;
    	this.item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String result, int responseCode) {
        // Only response codes -1 and -3 keep the returned text in lastBadHtml; other errors
        // are ignored.
        switch (responseCode) {
            // There is no break here. None is needed, because no later case follows and control
            // leaves the switch after the assignment.
            case -1:
            case -3:
                this.owner.lastBadHtml = result;
        }
    }
}
