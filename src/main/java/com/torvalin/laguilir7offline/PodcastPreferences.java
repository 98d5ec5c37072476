/*
 * Reads the player mode stored under "player_mode" in the default preferences, using STREAM when
 * nothing is stored.
 */
package com.torvalin.laguilir7offline;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player settings. */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_mode", PlayerMode.STREAM.name()));
    }
}
