package com.elvania.jostenan;

import java.util.Locale;

/**
 * Formats play times for the music controls.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * @param ms a time in milliseconds
     * @return the time as "m:ss" (minutes are not wrapped into hours); "0:00" for a negative time
     */
    static String format(int ms) {
        if (ms < 0) {
            return "0:00";
        }
        // Milliseconds are truncated, so 125999 ms gives "2:05" and 3725000 ms gives "62:05".
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
