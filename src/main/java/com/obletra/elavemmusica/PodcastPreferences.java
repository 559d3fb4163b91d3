/*
 * Reads the player type from the default shared preferences, STREAM when unset.
 */
package com.obletra.elavemmusica;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings the audio screens read.
 */
final class PodcastPreferences {

    private PodcastPreferences() {}

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
    }
}
