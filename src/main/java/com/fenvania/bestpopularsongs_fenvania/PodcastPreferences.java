/*
 * Not instantiable; its one lookup ignores the Context and always answers streaming, so no stored
 * preference is read.
 */
package com.fenvania.bestpopularsongs_fenvania;

import android.content.Context;

/**
 * The player settings the screens read.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The app has no setting for the player type, so every screen streams. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
