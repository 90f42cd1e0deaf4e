/*
 * MetadataFetchTask listener bound to one Audio283088 and one AudioItem. onMetadata passes the
 * result, together with that item, to showTrackInfo. onError never shows anything and can at most
 * set lastBadHtml.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283088MetadataListener
        implements MetadataFetchTask.Listener {
    final Audio283088 audio;
    final AudioItem item;

    Audio283088MetadataListener(Audio283088 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the url in lastBadHtml; every other code is ignored.
        switch (code) {
            default:
                break;
            case -3:
            case -1:
                audio.lastBadHtml = url;
                break;
        }
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }
}
