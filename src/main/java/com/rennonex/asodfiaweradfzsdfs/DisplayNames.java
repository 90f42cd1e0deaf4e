/*
 * Resolves the app's display names from string resources through a given context; getDefaultId
 * ignores its context and always answers app_name, which getName turns into text.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.content.Context;

/**
 * The names that the screens show for the app where nothing more fitting is at hand, as in the share
 * text "Listening to ..." when no track is playing. A name is known by its string resource id.
 */
public final class DisplayNames {

    private DisplayNames() {
    }

    /** The id of the name that the app shows by default: its own name. */
    public static int getDefaultId(Context context) {
        return R.string.app_name;
    }

    /** The name with the given id. */
    public static String getName(Context context, int id) {
        return context.getString(id);
    }
}
