package com.elvania.jostenan;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings that the audio screens keep in the app's preferences.
 */
final class PodcastPreferences {
    /** The preferences file the audio screens share. */
    static final String PREFS_NAME = "com.elvania.jostenan.AudioActivity";
    static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * @return the saved player type, or {@link PlayerType#STREAM} when none (or an unknown one) is saved
     */
    static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The choice is stored by constant name, so renaming a PlayerType constant loses a saved
        // choice.
        String name = prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
