/*
 * Callback through which the cache reports each item's key and its new state.
 */
package com.fenvania.bestpopularsongs_fenvania;

/**
 * Told of every state change of a cache item.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
