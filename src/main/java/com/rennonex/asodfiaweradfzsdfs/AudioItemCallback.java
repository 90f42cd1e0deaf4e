package com.rennonex.asodfiaweradfzsdfs;

/**
 * Callback for when metadata is retrieved for an audio item.
 */
final class AudioItemCallback implements MetadataFetchTask.Listener {
    private final Audio283032 audio;
    private final AudioItem audioItem;

    AudioItemCallback(Audio283032 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata result) {
        audio.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 keep the message in lastHtml; any other code is dropped.
        switch (errorCode) {
        case -3:
        case -1:
            // Keep the message for these error codes.
            audio.lastHtml = errorMessage;
            break;
        default:
            break;
        }
    }
}
