/*
 * Reads the player settings from the app's default shared preferences.
 */
package com.mivorio.dev841869.app994360;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Settings of the player kept in the default shared preferences.
 */
public class PodcastPreferences {
    private static final String PLAYER_TYPE = "PlayerType";

    /**
     * The player type stored under "PlayerType" (an enum name), STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored string is not the exact name of a
        // PlayerType constant.
        return PlayerType.valueOf(name);
    }
}
