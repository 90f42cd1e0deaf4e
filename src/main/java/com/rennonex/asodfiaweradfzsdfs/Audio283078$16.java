package com.rennonex.asodfiaweradfzsdfs;

final class Audio283078$16
        implements MetadataTask.DownloadListener {
    final Audio283078 outer;
    final AudioItem item;

    Audio283078$16(Audio283078 outer,
                   AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata metadata) {
        Audio283078.access$3100(outer, item, metadata);
    }

    @Override
    public final void onDownloadStatus(String html, int status) {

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
