package com.elvania.jostenan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** @return the colour of a theme attribute, or 0 when the theme has none */
    static int getColor(Context context, int attr) {
        // Only one attribute is asked for, so index 0 is that attribute.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // An attribute that refers to a colour state list yields the list's default colour.
            return a.getColor(0, 0);
        } finally {
            // Recycling returns the array to a shared pool, so it must not be touched afterwards.
            a.recycle();
        }
    }

    /** @return the resource id a theme attribute refers to, or 0 when the theme has none */
    static int getResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** @return the context with the given theme applied on top of its own */
    static Context getThemedContext(Context context, int themeResId) {
        // The given context is not changed; only the wrapper uses the theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * @param color the primary colour to derive from when the theme has no secondary text colour
     * @return the theme's secondary text colour, or the colour at two thirds of its alpha
     */
    static int getSecondaryTextColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            // The derived colour is computed even when the theme has the attribute. Integer
            // division applies, so alpha 255 gives 170 and alpha 1 gives 0.
            int derived = Color.argb(Color.alpha(color) * 2 / 3, Color.red(color), Color.green(color),
                    Color.blue(color));
            return a.getColor(0, derived);
        } finally {
            a.recycle();
        }
    }
}
