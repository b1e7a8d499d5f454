/*
 * A mutable record that the cache map holds for each key. empty() builds a new instance on every
 * call, so a caller can change the item it gets back without changing any shared default.
 */
package com.fenvania.bestpopularsongs_fenvania;

/**
 * One entry of an AudioCacheMap: the state of a track's cached copy. pinned is set while the
 * downloaded file is kept; fileName is the file's name inside the cache directory ("" before a
 * path is reserved); position is the playback position stored with setProgress.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean pinned;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int position;

    /**
     * A fresh item for a key that is not in the cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
