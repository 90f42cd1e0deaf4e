/*
 * Base activity for the audio screens, with abstract hooks that each screen fills in. In onCreate
 * the screen's layout hook runs first, and then the framework action bar is configured from
 * isToolbarEnabled and isParentReachable. After the screen's own onCreate, onPostCreate resolves
 * the toolbar colours from the theme and passes them to onToolbarSwatchReady. Up presses and
 * ParentChecker share findParent, which tries each name from getParentClassNamesArray against the
 * package manager. Receivers registered on any screen go through AudioCacheService's local
 * registration.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the audio screens. It lays out the screen through the {@link #setContentView()}
 * hook, sets up the toolbar (the framework's action bar: its title, and the up arrow to the parent
 * screen when {@link #isParentReachable()} says so), ends the options menu that the screen builds,
 * and hands the toolbar's colours to {@link #onToolbarSwatchReady(int, int)} once the screen is
 * created.
 */
public abstract class AndromoActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first. The layout hook runs before the action bar is fetched, so the
        // screen's content is in place when the toolbar is configured.
        super.onCreate(savedInstanceState);
        setContentView();
        // getActionBar returns null when the theme has no action bar. In that case the arrow and
        // the hiding are both skipped, but onPostCreate still reports colours if the toolbar is
        // enabled.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The arrow follows isParentReachable exactly, so false switches it off even if
                // the theme had turned it on.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * The screen has finished its own onCreate (its controls exist), so the toolbar's colours are
     * handed over now: the background of the action bar and the text colour of its theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // -1 remains when getAttrResourceId gives 0, meaning no toolbar_theme attribute. The
            // subclass then receives -1 as "no foreground colour".
            int foregroundColor = -1;
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // The text colour is read through a context wrapped in the toolbar theme, so it is
                // the toolbar's text colour and not the activity's.
                foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
            // The background is always colorPrimary resolved against the activity's own theme,
            // whatever the toolbar theme is.
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), foregroundColor);
        }
    }

    /**
     * The screens' receivers take the app's own broadcasts only (the playback service's, the
     * playlist managers' and the ringtone service's), as AudioCacheService's do.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Every registerReceiver call on a screen, subclasses included, takes this route. The
        // caller receives the Intent that registerLocalReceiver returns.
        return AudioCacheService.registerLocalReceiver(this, receiver, filter);
    }

    /** Shows the title with the given string resource id in the toolbar. */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends the screen's onCreateOptionsMenu(Menu), after the screen has inflated its own items into
     * the menu with the inflater. The base adds no items: up is the toolbar's arrow.
     *
     * @param hidden true keeps the options menu from showing
     * @return whether the menu is shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hidden) {
        // The menu is shown only if the superclass agrees and hidden is false. For example,
        // hidden=true gives false even when the screen inflated items, and hidden=false gives
        // whatever super.onCreateOptionsMenu returned.
        return super.onCreateOptionsMenu(menu) && !hidden;
    }

    /**
     * The toolbar's up arrow goes to the parent screen, brought to the front with the screens above
     * it closed; a detail screen goes back to the screen that opened it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the item id the framework uses for the action bar's up arrow.
        if (item.getItemId() == android.R.id.home) {
            // The parent is looked up again here on each press, not taken from a ParentChecker's
            // cached result.
            String parent = ParentChecker.findParent(this);
            // A detail screen, or a screen whose candidate names match no declared activity, skips
            // starting a parent and only finishes, which returns to whatever lies below it in the
            // task.
            if (!isDetailActivity() && parent != null) {
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // finish runs on both paths, so after the parent is started this screen closes as
            // well. Returning true marks the press as handled.
            finish();
            return true;
        }
        // Any other item goes to the framework's default handling.
        return super.onOptionsItemSelected(item);
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Whether the screen shows the toolbar. */
    protected abstract boolean isToolbarEnabled();

    /** Whether the toolbar offers up navigation to the parent screen. */
    protected abstract boolean isParentReachable();

    /** The class names of the screens that may be this screen's parent, the first declared one wins. */
    public abstract String[] getParentClassNamesArray();

    /** Whether the screen shows the details of one item, so that up goes back to its opener. */
    protected abstract boolean isDetailActivity();

    /** Whether the screen colours its window itself rather than leaving it to the theme. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The kind of screen, as analytics would name it. */
    protected abstract String getActivityTypeForAnalytics();

    /** The screen's title, as analytics would name it. */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * Hands over the toolbar's colours; -1 stands for a colour that the toolbar does not supply.
     *
     * @param backgroundColor the toolbar's background
     * @param foregroundColor the colour of the toolbar's title and icons
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    /**
     * Tells whether a screen can offer up navigation: its parent is the first class named by
     * {@link #getParentClassNamesArray()} that this app declares as an activity. The parent is
     * looked up once and kept, so a checker shared by every instance of a screen looks it up once.
     */
    public static class ParentChecker {

        /**
         * Set after the first lookup even when that lookup finds nothing. A null parent is
         * therefore cached and never looked up again for this checker.
         */
        private boolean checked;
        /**
         * The found class name or null. It is meaningful only once checked is true.
         */
        private String parent;

        /**
         * @param style how the screen shows up navigation: "material" is the toolbar's up arrow,
         *              which needs the toolbar (the action bar) to be there
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            if (!checked) {
                parent = findParent(activity);
                checked = true;
            }
            // For example, with a parent found, style "material" and no action bar, the result is
            // false. Any other style, including null, needs only a parent.
            return parent != null && (!"material".equals(style) || activity.getActionBar() != null);
        }

        /** The first of the activity's parent class names that the app declares, or null. */
        static String findParent(AndromoActivity activity) {
            // A null array skips the loop and yields null, and so does an empty one.
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        // getActivityInfo throws NameNotFoundException when this app declares no
                        // activity by that name. Reaching the return therefore means the name is
                        // declared, and the first such name wins.
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        return name;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not an activity of this app: try the next one
                    }
                }
            }
            // Reached when no candidate name matched.
            return null;
        }
    }
}
