/*
 * Receives the outcome of a metadata fetch for one AudioItem and passes it to its Audio283089
 * owner. Metadata opens the track info dialog, error codes -3 and -1 store the message in
 * lastBadHtml, and other codes are ignored.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class MetadataListener implements MetadataFetchTask.Listener {
    final Audio283089 owner;
    final AudioItem item;

    MetadataListener(Audio283089 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        owner.showTrackInfoDialog(this.item, metadata);
    }

    @Override
    public final void onError(String message, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = message;
                return;
            default:
                return;
        }
    }
}
