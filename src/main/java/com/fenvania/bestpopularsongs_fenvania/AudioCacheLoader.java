/*
 * Turns each request into one local broadcast. It checks for the named file, reads it with
 * AudioCacheMap.read, stores the map through AudioCacheService.putCache and sends LOADED,
 * FILE_NOT_FOUND or ERROR. Requests run one at a time on the IntentService worker thread, so two
 * loads never overlap.
 */
package com.fenvania.bestpopularsongs_fenvania;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the cache file named FILENAME from the app's files directory, publishes the map under
 * that name (AudioCacheService.putCache) and then reports AudioCacheLoader.broadcast.LOADED;
 * FILE_NOT_FOUND when there is no such file, ERROR when it can't be read. The results carry the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.FILENAME");
        String action;
        // getFileStreamPath resolves the name inside the app's private files directory, the same
        // place openFileInput reads from.
        if (!getFileStreamPath(fileName).exists()) {
            action = "com.fenvania.bestpopularsongs_fenvania.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                // The map is published only after the whole file has been read; a failed read
                // publishes nothing.
                AudioCacheService.putCache(fileName, AudioCacheMap.read(this, fileName));
                action = "com.fenvania.bestpopularsongs_fenvania.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | IllegalArgumentException e) {
                // a short or damaged file, or a state name that no longer exists
                action = "com.fenvania.bestpopularsongs_fenvania.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra of the request back lets a receiver see what it asked for without
        // keeping state of its own.
        i.putExtras(intent);
        // Local broadcasts reach only receivers inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
