/*
 * Routes a metadata fetch for one item back to Audio283078. A result goes to onTrackInfoLoaded
 * together with the item, and an error may store the returned HTML. Unlike the other screens'
 * listeners, this one writes lastTrackInfoHtml rather than lastBadHtml.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283078MetadataListener
        implements MetadataFetchTask.Listener {
    final Audio283078 outer;
    final AudioItem item;

    Audio283078MetadataListener(Audio283078 outer,
                   AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        outer.onTrackInfoLoaded(item, metadata);
    }

    @Override
    public final void onError(String html, int status) {

        // Only statuses -3 and -1 keep the HTML in lastTrackInfoHtml. Every other status leaves
        // the stored HTML unchanged.
        switch (status) {
            case -3:
            case -1:
                outer.lastTrackInfoHtml = html;
                break;
            default:
                break;
        }
    }
}
