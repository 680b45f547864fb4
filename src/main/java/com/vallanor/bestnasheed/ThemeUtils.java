/*
 * Static helpers that look up theme attributes through a context. Colours come from a one-entry
 * styled-attribute array, which is always recycled in a finally block. Resource ids come from the
 * theme's attribute resolution, and text colours are read as colour state lists, with a fallback
 * when the theme sets none.
 */
package com.vallanor.bestnasheed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the theme of a context.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour an attribute of the theme holds, or 0 when it holds none. */
    static int getThemeAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // Index 0 is the only attribute requested.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    static int resolveColor(Context context, int attr) {
        return getThemeAttrColor(context, attr);
    }

    /** The resource an attribute of the theme names, or 0 when it names none. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so the final resource id is returned rather than the
        // reference held by the attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    static int getPrimaryTextColor(Context context) {
        return getTextColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The theme's secondary text colour; without one, the primary colour at half its alpha.
     */
    static int getSecondaryColor(Context context, int primary) {
        // Example: opaque black 0xFF000000 has alpha 255, which halves to 127 under integer
        // division, giving 0x7F000000; the RGB bits are kept as they are.
        int halfAlpha = (primary & 0x00FFFFFF) | ((Color.alpha(primary) / 2) << 24);
        return getTextColor(context, android.R.attr.textColorSecondary, halfAlpha);
    }

    private static int getTextColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            ColorStateList colors = a.getColorStateList(0);
            // The default colour is the one used for a view in no special state.
            return colors != null ? colors.getDefaultColor() : fallback;
        } finally {
            a.recycle();
        }
    }
}
