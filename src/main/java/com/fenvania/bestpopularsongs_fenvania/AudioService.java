package com.fenvania.bestpopularsongs_fenvania;

import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a Playlist. Only the members the playlist model and managers need are here for now.
 */
public class AudioService extends android.app.Service {

    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** A playlist manager has loaded a saved list. */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** A playlist manager has expanded a list; the list passed is the one before expansion. */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
