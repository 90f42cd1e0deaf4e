/*
 * An immutable value: every field is final and set once by the package-private constructor, and
 * the shared empty instance holds zero in every count.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * What a live stream's server reports on its status page: whether the stream is online, its
 * listeners, its bit rate and the title now playing. {@link #empty()} stands for no metadata.
 */
public class StreamMetadata {

    /**
     * Built once when the class loads, with every count zero and an empty title.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    /** Listeners connected now. */
    public final int currentListeners;
    /** Non-zero when the stream is online. */
    public final int online;
    /** The most listeners connected at once. */
    public final int peakListeners;
    /** The most listeners the server takes. */
    public final int maxListeners;
    /** Distinct listeners connected now. */
    public final int uniqueListeners;
    /** The stream's bit rate, in kbit/s. */
    public final int bitrate;
    /**
     * Private, unlike the counts, and read through getSongTitle.
     */
    private final String songTitle;

    /**
     * Stores values as given, with no range checks, so a negative count or bit rate is kept as is.
     */
    StreamMetadata(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for no metadata: callers compare with it by reference. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** @return The title now playing; empty when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
