/*
 * Looks up one stored string and turns it into a PlayerType; a stored name that is not a
 * PlayerType constant makes valueOf throw IllegalArgumentException.
 */
package com.Tortera.hindiasongs;

import android.content.Context;

/**
 * Reads the player type stored in the "PodcastPreferences" file; STREAM when none is stored.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("playerType", PlayerType.STREAM.name()));
    }
}
