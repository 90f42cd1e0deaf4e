/*
 * Listener for a MetadataFetchTask run for one AudioItem of Audio283027. A successful result goes
 * to onTrackInfoReady with the bound item. On failure the first argument is kept for two codes and
 * dropped for all others.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283027TrackInfoDownloadListener implements MetadataFetchTask.Listener {
	
	final Audio283027 audio;
    final AudioItem item;
    
	Audio283027TrackInfoDownloadListener(Audio283027 audio, AudioItem item) {		
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata metadata) {
		audio.onTrackInfoReady(item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are ignored.
        switch (errorCode) {
        case -3: 
        case -1: {
        	audio.lastBadHtml = html;
        	break;
        }
        default: 
        	break;
        }
	}
}
