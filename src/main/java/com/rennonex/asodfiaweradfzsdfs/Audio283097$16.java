package com.rennonex.asodfiaweradfzsdfs;

final class Audio283097$16 implements MetadataTask.DownloadListener
{
    final Audio283097 this$0;
    final AudioItem val$a;

    Audio283097$16(Audio283097 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata m) {
        Audio283097.access$3100(this$0, val$a, m);
    }
    
    /**
     * Only codes -3 and -1 keep the message, in lastErrorHtml. For every other code the message is
     * dropped.
     */
    @Override
    public final void onError(final String msg, final int code) {
        switch (code) {
            case -3:
            case -1: {
                this$0.lastErrorHtml = msg;
                break;
            }
            default:
                break;
        }
    }
}
