package com.rennonex.asodfiaweradfzsdfs;

/**
 * How the playback service plays a track. Intents and broadcasts carry it as its ordinal in the
 * PLAYER_TYPE extra.
 */
public enum PlayerType {
    /** Played from its source as it arrives: an asset, a remote file or a live stream. */
    STREAM
}
