package com.elvania.jostenan;

import android.content.Context;

/**
 * What the app tells about itself: its name and accent colour.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * @param accentColor the app's accent colour (see getAccentColor); the name is the same for all
     * @return the app's label
     */
    static String getAppName(Context context, int accentColor) {
        // accentColor is not used, so every caller gets the same label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** @return the theme's accent colour, or -1 when the theme has none */
    static int getAccentColor(Context context) {
        int color = ThemeUtils.getColor(context, android.R.attr.colorAccent);
        // A theme value of 0 is taken as no accent colour and returned as -1.
        return color != 0 ? color : -1;
    }
}
