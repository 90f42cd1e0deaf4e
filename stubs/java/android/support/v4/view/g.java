package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's obfuscated menu-item helper {@code android.support.v4.view.g},
 * which no served jar holds: it turns a menu item's progress indicator on and off through the
 * framework's {@link MenuItem#setActionView(int)}.
 */
public final class g {

    private g() {
    }

    /** Ends the item's progress: the item shows its icon again. */
    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }

    /** Shows an indeterminate progress wheel in the item's place. */
    public static MenuItem b(MenuItem item) {
        return item.setActionView(com.rennonex.asodfiaweradfzsdfs.R.layout.refresh_progress);
    }
}
