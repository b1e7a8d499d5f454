/*
 * The operations a bound cache service offers the screens: lookup, download control, pinning and
 * deletion, each addressed by one track URL key.
 */
package com.fenvania.bestpopularsongs_fenvania;

import android.app.PendingIntent;

/**
 * What the screens may ask of the audio cache while they are bound to it. Keys are the track
 * URLs.
 */
public interface AudioCacheController {
    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getPath(String key);

    boolean queueDownload(String key);

    /**
     * Besides the key it carries the overwrite and autoplay flags and a PendingIntent; the meaning
     * of the result is left to the implementer.
     */
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent intent);

    void setPinned(String key, boolean pinned);

    void cancelDownload(String key);

    void mergeAndDelete(String key);

    boolean deleteCache(String key);
}
