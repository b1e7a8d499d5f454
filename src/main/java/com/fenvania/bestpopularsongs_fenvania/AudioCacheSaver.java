/*
 * Writes the map AudioCacheService publishes under a file name to disk and announces the outcome
 * as a local broadcast. When no map is published under that name nothing is written, and that case
 * is reported as ERROR just like a failed write. Intents are handled one at a time, so this
 * service never runs two saves at once.
 */
package com.fenvania.bestpopularsongs_fenvania;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService published under FILENAME (putCache) to the file of that
 * name in the app's files directory, and reports AudioCacheSaver.broadcast.SAVED or ERROR with
 * FILENAME. It is started as a foreground service, so it enters foreground when it is created.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        // A service started with startForegroundService must call startForeground soon after it
        // starts, so this happens on creation, before any intent is handled; the notification id
        // and channel match AudioCacheUpdater's.
        super.onCreate();
        // the channel is the one AudioCacheService creates
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.FILENAME");
        // getCache returns the same map the screens change, so the write sees their latest
        // entries; write holds the map's lock while it runs.
        final AudioCacheMap map = AudioCacheService.getCache(fileName);
        boolean saved = false;
        if (map != null) {
            try {
                map.write(this, fileName);
                saved = true;
            } catch (IOException e) {
                // reported as ERROR
            }
        }

        Intent i = new Intent(saved ? "com.fenvania.bestpopularsongs_fenvania.AudioCacheSaver.broadcast.SAVED"
                : "com.fenvania.bestpopularsongs_fenvania.AudioCacheSaver.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is sent back, whereas AudioCacheLoader and AudioCacheUpdater copy every
        // extra of the request.
        i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
