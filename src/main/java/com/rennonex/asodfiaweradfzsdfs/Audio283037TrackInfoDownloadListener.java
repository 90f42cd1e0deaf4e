/*
 * Ties a MetadataFetchTask result for one AudioItem back to its Audio283037 screen. A successful
 * fetch opens the track info dialog for that item through showTrackInfoDialog. Failures with error
 * types -3 or -1 leave the text in the owner's lastBadHtml, and any other failure changes nothing.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283037TrackInfoDownloadListener implements MetadataFetchTask.Listener {

    final Audio283037 owner;
    final AudioItem item;

    Audio283037TrackInfoDownloadListener(com.rennonex.asodfiaweradfzsdfs.Audio283037 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override public final void onMetadata(final StreamMetadata metadata) {
        // The stored item is passed with the metadata, so the owner gets the item this fetch was
        // started for.
        owner.showTrackInfoDialog(item, metadata);
    }

    /**
     * Only error types -3 and -1 record the text on the owner. All others are ignored.
     */
    @Override public final void onError(final String url, final int errorType) {
        switch (errorType) {
            case -3:
            case -1:
                owner.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
