package com.rennonex.asodfiaweradfzsdfs;

final class Audio283097$16 implements MetadataFetchTask.Listener
{
    final Audio283097 this$0;
    final AudioItem val$a;

    Audio283097$16(Audio283097 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata m) {
        this$0.showTrackInfo(val$a, m);
    }
    
    /**
     * Only codes -3 and -1 keep the message, in lastBadHtml. For every other code the message is
     * dropped.
     */
    @Override
    public final void onError(final String msg, final int code) {
        switch (code) {
            case -3:
            case -1: {
                this$0.lastBadHtml = msg;
                break;
            }
            default:
                break;
        }
    }
}
