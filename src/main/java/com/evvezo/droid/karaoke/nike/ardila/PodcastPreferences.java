/*
 * Single place where screens ask for the player kind; the context doesn't affect the answer.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.content.Context;

/**
 * Player preferences; there is no settings screen, so the stream player is always used.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
