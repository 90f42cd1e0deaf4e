package com.rennonex.asodfiaweradfzsdfs;

// anonymous class
final class Audio283015$16 implements MetadataFetchTask.Listener
{

	// ref to Audio283015 obj
	final Audio283015 this$0;
	
	// ref to AudioItem obj
	final AudioItem curItem;

	// constructor
	Audio283015$16(Audio283015 this$0, AudioItem curItem)
	{
		this.this$0 = this$0;
		this.curItem = curItem;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		this$0.onTrackInfoReady(curItem, metadata);
	}

	@Override
	public final void onError(String html, int result)
	{
		// Only results -3 and -1 (no status page there) keep the stream URL. Every other result drops it.
		switch(result)
		{
		case -3: 
		case -1: 
			this$0.lastBad7Html = html;
			break;
		default:
			break;
		}
	}
}
