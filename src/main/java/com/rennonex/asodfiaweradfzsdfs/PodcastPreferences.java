/*
 * Maps one stored string preference to a PlayerType through a single static getter.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {

    /** Key of the preferred {@link PlayerType}, stored by its name. */
    static final String PREF_PLAYER_TYPE = "player_type";

    /**
     * Never instantiated; all access is static.
     */
    private PodcastPreferences() {
    }

    /**
     * @param context Context to read the preferences with.
     * @return The player type the user prefers; {@link PlayerType#STREAM} unless another is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // getString falls back to the default only when the key is absent. A stored string that
        // names no constant makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(prefs.getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
