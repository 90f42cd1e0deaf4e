/*
 * Lets the screens call the ad hooks, which show and refresh nothing.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad manager, which showed ads in the screens' content ad layout and
 * refreshed them when a screen came back. Ads are not rebuilt: this shows no ad and lets the
 * screens' calls run.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would show an ad in the layout; shows none, so the layout stays empty. */
    public static void attach(Activity activity, LinearLayout layout) {
    }

    /** Would refresh the ad when a screen comes back (onRestart); there is none. */
    public static void refresh() {
    }
}
