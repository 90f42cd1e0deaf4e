/*
 * Handles arriving track info by taking the title and description from the item and the artist,
 * album and year from the info. It clears shoutcast, refreshes the playlist view, then removes
 * dialog 3 and shows dialog 2.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283110TrackInfoListener implements TrackInfoListener
{
	final Audio283110 audio;
	final AudioItem item;

	Audio283110TrackInfoListener(Audio283110 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		// Every field is set below, so values from an earlier item never show.
		audio.hideRefreshAction();
		audio.trackInfoTitle = item.title;

        // A null info leaves artist, album and year as empty strings rather than null.
        if (info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
		audio.refreshPlaylistView();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
