/*
 * Stateless static helpers in two groups. Readers look a value up in a context's theme or in a
 * given style, and fall back to a default when it is absent. Pure functions compute new colours
 * from colours already read. A typical path wraps a context in a style with getThemedContext,
 * reads its text colours, and then blends or contrasts them.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the themes, for the screens' controls. The screens take the toolbar
 * theme that the {@code toolbar_theme} attribute names, and derive from it the colour of their
 * controls when on ("active") and when off ("inactive"), either from the theme's text colours or
 * from the toolbar theme's primary colour.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id (a style, a colour, ...) that attr holds in the context's theme, or 0 if none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value. resourceId is 0 when
        // that value is a literal rather than a resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The colour that attr holds in the context's theme, or 0 (transparent) if none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        // TypedArray objects are pooled, so each reader recycles its array right after its single
        // read.
        values.recycle();
        return color;
    }

    /** The context with the given style (a theme or theme overlay) applied over its theme. */
    public static Context getThemedContext(Context context, int styleId) {
        return new ContextThemeWrapper(context, styleId);
    }

    /** The theme's primary text colour, the colour of text and icons that are on. */
    public static int getTextColor(Context themed) {
        TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = values.getColor(0, Color.BLACK);
        values.recycle();
        return color;
    }

    /** The theme's secondary text colour, the colour of icons that are off; activeColor if it has none. */
    public static int getSecondaryColor(Context themed, int activeColor) {
        TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int color = values.getColor(0, activeColor);
        values.recycle();
        return color;
    }

    /** The primary colour that the style sets, or the context theme's own if the style sets none. */
    public static int getThemeColor(Context context, int styleId) {
        TypedArray values = context.obtainStyledAttributes(styleId, new int[]{R.attr.colorPrimary});
        // The fallback colour is resolved on every call, even when the style does set the colour.
        int color = values.getColor(0, resolveColor(context, R.attr.colorPrimary));
        values.recycle();
        return color;
    }

    /** Black or white, whichever reads better on the colour (by its perceived brightness). */
    public static int getContrastColor(int color) {
        // The weights sum to 1000, so the result stays within 0 to 255, and alpha is ignored. Pure
        // red gives 76245/1000 = 76, so the answer is white; yellow gives 225, so the answer is
        // black.
        int brightness = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        // Grey 128 gives 128, so black; grey 127 gives white.
        return brightness > 127 ? Color.BLACK : Color.WHITE;
    }

    /** The colour halfway between the active colour and the background, for controls that are off. */
    public static int getInactiveColor(int backgroundColor, int activeColor) {
        // Alpha comes from the active colour alone. Each channel is averaged with integer
        // division, so a white background and a black active colour give 127, not 128.
        return Color.argb(Color.alpha(activeColor),
                (Color.red(backgroundColor) + Color.red(activeColor)) / 2,
                (Color.green(backgroundColor) + Color.green(activeColor)) / 2,
                (Color.blue(backgroundColor) + Color.blue(activeColor)) / 2);
    }
}
