package com.rennonex.asodfiaweradfzsdfs;

final class Audio283110MetadataListener implements MetadataFetchTask.Listener
{
	final Audio283110 audio;
	final AudioItem item;

	Audio283110MetadataListener(Audio283110 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		audio.showTrackInfoDialog(item, metadata);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -1 and -3 store the url in lastBadHtml. Any other code is ignored.
		switch (code)
		{
			default:
				break;

			case -3:
			case -1:
				audio.lastBadHtml = url;
				break;
		}
	}
}
