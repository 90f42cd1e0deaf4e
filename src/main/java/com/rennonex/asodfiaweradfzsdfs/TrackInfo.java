/*
 * An immutable holder of three tags, filled in one step by read from a MediaMetadataRetriever
 * whose data source the caller has already set.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track (an asset or a remote file) that the track-info dialog shows. A tag that the
 * file does not hold is null.
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The tags of the retriever's data source, which must be set. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a missing key. The year is kept as the string the file
        // holds and is not parsed.
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
