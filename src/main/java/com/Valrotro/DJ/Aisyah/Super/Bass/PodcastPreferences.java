/*
 * Reads the stored player type by name and falls back to STREAM; a stored name that PlayerType
 * lacks makes valueOf throw IllegalArgumentException.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
final class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
