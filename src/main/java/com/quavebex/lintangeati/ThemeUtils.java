package com.quavebex.lintangeati;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour that the theme attribute names, or -1 when the theme does not set it.
     */
    static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    /**
     * The resource id that the theme attribute refers to, or 0.
     */
    static int getResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or the given colour when the theme has none.
     */
    static int getSecondaryTextColor(Context context, int fallback) {
        int color = getColor(context, android.R.attr.textColorSecondary);
        return color != -1 ? color : fallback;
    }

    static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }
}
