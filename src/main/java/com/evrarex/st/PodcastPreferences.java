/*
 * Reads the player type from the app's private shared preferences file named PREFS_NAME; nothing
 * here writes it.
 */
package com.evrarex.st;

import android.content.Context;

/**
 * The app's player preferences.
 */
public final class PodcastPreferences {

    private static final String PREFS_NAME = "com.evrarex.st.PodcastPreferences";
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf needs the stored string to match a constant's name exactly; any other string
        // throws IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
