package com.rennonex.asodfiaweradfzsdfs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: an audio file in the app's assets, a remote audio file, or a
 * live stream. The screens pass it in intents and bundles, so it is {@link Parcelable}.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, as a screen's track types array names it.
     */
    public enum TrackType {
        /** An audio file in the app's assets ("asset"). */
        ASSET("asset"),
        /** An audio file on a web server ("remote"). */
        REMOTE_FILE("remote"),
        /** A live stream from a stream server ("stream"). */
        LIVE_STREAM("stream"),
        /** A podcast feed ("podcast"): expanding the playlist replaces it with the feed's episodes. */
        PODCAST("podcast");

        /** The name of this type in a screen's track types array. */
        final String code;

        TrackType(String code) {
            this.code = code;
        }

        /**
         * @return <b><tt>true</tt></b> for a live stream, which has no end and no file to cache.
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * @param code A name from a screen's track types array.
         * @return The type of that name; an unknown or missing name is an asset.
         */
        static TrackType of(String code) {
            for (TrackType type : values()) {
                if (type.code.equalsIgnoreCase(code == null ? "" : code.trim())) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /** Title shown in the list. */
    public String title;

    /** Description shown under the title. */
    public String description;

    /** The asset's path within the playlist's folder, or the remote file's or stream's URL. */
    public String uri;

    /** Album, artist and year, from the track's tags or its feed; empty when unknown. */
    public String album;
    public String artist;
    public String year;

    /** Where the track comes from. */
    public TrackType type;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
        this.album = "";
        this.artist = "";
        this.year = "";
    }

    /**
     * @return An item that stands for no track: empty title, description and URI.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /**
     * @return <b><tt>true</tt></b> if the track is an audio file in the app's assets.
     */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * @return <b><tt>true</tt></b> if the track lives on a web server (a remote file or a live
     * stream), so that its URL is worth showing and sharing.
     */
    public boolean isRemote() {
        return !isAsset() && uri != null && uri.length() > 0;
    }

    /**
     * @return <b><tt>true</tt></b> if the cache can download the track: a remote file.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE && uri != null && uri.length() > 0;
    }

    /**
     * @param other Another item, or <tt>null</tt>.
     * @return <b><tt>true</tt></b> if both items are the same track: same URI and same type.
     */
    public boolean matches(AudioItem other) {
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        type = TrackType.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeInt(type.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
