package com.rennonex.asodfiaweradfzsdfs;

final class Audio283110$16 implements MetadataFetchTask.Listener
{
	final Audio283110 audio;
	final AudioItem item;

	Audio283110$16(Audio283110 audio, AudioItem audioitem)
	{
		super();
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		audio.showTrackInfoDialog(item, metadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -1 and -3 store the message in lastBadHtml. Any other code is ignored.
		switch (i)
		{
			default:
				break;

			case -3:
			case -1:
				audio.lastBadHtml = s;
				break;
		}
	}
}
