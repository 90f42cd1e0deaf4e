/*
 * Passes the result of a metadata fetch for one AudioItem to Audio283080: metadata goes to
 * showTrackInfo, and for error codes -3 and -1 the raw response text is stored in lastBadHtml;
 * other errors are dropped.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class MetadataFetchListener implements com.rennonex.asodfiaweradfzsdfs.MetadataFetchTask.Listener {
    private final Audio283080 audio;
    private final com.rennonex.asodfiaweradfzsdfs.AudioItem item;
    MetadataFetchListener(final Audio283080 audio, com.rennonex.asodfiaweradfzsdfs.AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(com.rennonex.asodfiaweradfzsdfs.StreamMetadata data) {
        audio.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String rawData, int errorCode) {
        switch (errorCode) {
            // only these codes keep the raw response
            case -3:
            case -1:
                audio.lastBadHtml = rawData;
        }
    }
}
