package com.rennonex.asodfiaweradfzsdfs;

/**
 * Receives the outcome of an {@link AssetTrackInfoTask} or a {@link RemoteInfoTask}, on the main
 * thread. A cancelled task calls it no more.
 */
public interface TrackInfoListener {

    /** @param trackInfo The track's tags, or null when there is none (the file could not be read). */
    void onTrackInfo(TrackInfo trackInfo);
}
