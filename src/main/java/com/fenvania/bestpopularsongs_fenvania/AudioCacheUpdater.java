/*
 * Records a finished download in a cache file other than the current one and writes that file back
 * to disk. The map is the one AudioCacheService publishes under the name, else the file's stored
 * content, else a new empty map; path, pinned and state are then set on it. An intent whose action
 * is not SET_DOWNLOADED is ignored, and no broadcast is sent for it.
 */
package com.fenvania.bestpopularsongs_fenvania;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: a download finished for a cache file that is not the current one
 * (AUDIO_CACHE_FILENAME). The item KEY is marked downloaded at PATH in that file's map (the
 * published one, else the file's content, else a new map) and the file is written again. Reports
 * AudioCacheUpdater.broadcast.SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). It is started as a foreground service, so it enters foreground when created.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        // Foreground is entered at creation, before onHandleIntent runs, with the same
        // notification id and channel as AudioCacheSaver.
        super.onCreate();
        // the channel is the one AudioCacheService creates
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns here, before the broadcast, so nothing answers it.
        if (!"com.fenvania.bestpopularsongs_fenvania.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;

        final String fileName = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.KEY");
        // Starts as ERROR; only reaching the end of the try block changes it to SAVED.
        String action = "com.fenvania.bestpopularsongs_fenvania.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                // A map read here is not published, so the change lives only in the file once
                // write is done; a missing file starts from an empty map.
                map = getFileStreamPath(fileName).exists() ? AudioCacheMap.read(this, fileName) : new AudioCacheMap(null);
            }
            // setPath keeps only the file name, so PATH has to lie in the cache directory for
            // getFilePath to find it later.
            map.setPath(key, intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.PATH"));
            // Going to pinned deletes nothing, since setPinned deletes only on unpinning; setState
            // then tells the map's status listener, if it has one, about DOWNLOADED.
            map.setPinned(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, fileName);
            action = "com.fenvania.bestpopularsongs_fenvania.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | IllegalArgumentException e) {
            // reported as ERROR
        }

        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras, AUTOPLAY and AUTOPLAY_INTENT included, go back to the receiver.
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
