package com.rennonex.asodfiaweradfzsdfs;

final class Audio283011$16 implements MetadataFetchTask.Listener {
	final Audio283011 this$0;
    final AudioItem val$item;

	Audio283011$16(Audio283011 audio283011, AudioItem audioitem) {
        this$0 = audio283011; val$item = audioitem;
    }
    
    @Override
    public final void onMetadata(StreamMetadata streammetadata) {
        Audio283011.onTrackInfoReady(this$0, val$item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the text. Any other code leaves lastBadHtml holding its
        // previous value.
        switch (i) {
        case -3:
        case -1:
            this$0.lastBadHtml = s;
            break;
        default:
            break;
        }
    }
}
