package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and themes read from the current theme, e.g. the toolbar theme the music controls are
 * coloured with.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id a theme attribute points to, or 0 when the theme does not set it. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows references, so the id is that of the final resource, not of
        // another attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the given theme laid over its own. */
    static Context createThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The colour a theme attribute gives (the default colour of a colour list), 0 if none. */
    static int resolveColor(Context context, int attr) {
        return themeColor(context, attr, 0);
    }

    static int getPrimaryTextColor(Context context) {
        return themeColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or the given colour when the theme has none. */
    static int getSecondaryTextColor(Context context, int fallbackColor) {
        return themeColor(context, android.R.attr.textColorSecondary, fallbackColor);
    }

    private static int themeColor(Context context, int attr, int fallbackColor) {
        // A one-attribute array, so index 0 in getColor below is that attribute.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallbackColor);
        // The TypedArray is pooled: recycle it only after the colour is read, and never use it
        // afterwards.
        a.recycle();
        return color;
    }
}
