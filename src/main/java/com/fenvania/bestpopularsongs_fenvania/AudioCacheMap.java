/*
 * Keeps per-track cache entries in insertion order and handles their binary storage and file
 * naming. Writers create an entry on demand through item(); readers get CacheItem.empty() for an
 * unknown key and add nothing. Listener calls and file deletion run after the map's lock is
 * released, so the lock is not held while they run. read and write use the same field order, so a
 * change to one needs the same change to the other.
 */
package com.fenvania.bestpopularsongs_fenvania;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index kept in one cache file: track URL (the key) to CacheItem. The setters create the
 * item for a key they don't know. Only setState tells the status listener. Unpinning an item
 * whose file exists deletes that file, and the result goes to the file delete listener. The
 * saver and the updater write the map from their own threads, so access is synchronized.
 */
public class AudioCacheMap {
    /**
     * Told when the file deletion started by an unpin finishes, with the key, the path deleted and
     * FileDeleter's result.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * EMPTY is one shared instance without a delete listener, so anything set on it is seen by
     * every user of it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The cache file that all the screens select in AudioCacheService. */
    static final String SHARED_FILE = "audio_cache.dat";

    /**
     * Where the cached files live; AudioCacheService sets it when it is created.
     */
    static String directory;

    /**
     * Both are read when an event happens, so a listener set later only receives later events.
     */
    public FileDeleteListener fileDeleteListener;
    public StatusListener statusListener;

    /**
     * LinkedHashMap keeps insertion order, so write stores entries in the order they were first
     * added and read rebuilds that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(FileDeleteListener fileDeleteListener) {
        this.fileDeleteListener = fileDeleteListener;
    }

    /**
     * Callers hold the lock. Even a setter call with a default value adds the key, which then
     * counts in containsItem and is written to the file.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Takes over the entries of other; for a key in both, other's entry wins unless only this
     * map's entry is pinned, so a kept download is not lost to an entry that never finished one.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Holding other's lock keeps its entries from changing during the loop.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                // Example: this entry pinned and other's unpinned keeps this entry; if both are
                // pinned, or this one is not pinned, other's entry replaces it.
                if (mine == null || !mine.pinned || e.getValue().pinned) {
                    // The CacheItem object itself is shared with other afterwards, not copied, so
                    // later changes through either map show in both.
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    public synchronized void setProgress(String key, int progress) {
        // The progress value is stored in the item's position field.
        item(key).position = progress;
    }

    public void setState(String key, CacheItem.CacheState state) {
        // Only the assignment is under the lock; the listener below runs on the caller's thread
        // after the lock is released.
        synchronized (this) {
            item(key).state = state;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheState getState(String key) {
        // An unknown key yields CacheItem.empty()'s state and adds no entry.
        return getCacheItem(key).state;
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /**
     * A finished download is pinned; deleting the file unpins it.
     */
    public synchronized boolean isDownloaded(String key) {
        return getCacheItem(key).pinned;
    }

    /**
     * The absolute path of the key's file, or "" while it has none.
     */
    public synchronized String getFilePath(String key) {
        String fileName = getCacheItem(key).fileName;
        // Example: directory d and fileName song.mp3 give d/song.mp3; the directory is the static
        // one, so every map resolves names against the same place.
        return fileName.isEmpty() ? "" : new File(directory, fileName).getPath();
    }

    public String getDirectory() {
        // Returns the static directory shared by every map, not a per-map value.
        return directory;
    }

    /**
     * A path in the cache directory named after the URL's last segment, with a number in front
     * when a file or another item already has that name: "http://host/a/song.mp3" gives song.mp3,
     * then 1_song.mp3.
     */
    public synchronized String newFilePath(String key) {
        // getLastPathSegment ignores the query and fragment; a URL with no path gives null, and
        // then "audio" is used.
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.isEmpty()) name = "audio";
        String fileName = name;
        // n climbs from 1 until isTaken is false; with song.mp3 and 1_song.mp3 both taken, the
        // result is 2_song.mp3.
        for (int n = 1; isTaken(key, fileName); ++n) {
            fileName = n + "_" + name;
        }
        return new File(directory, fileName).getPath();
    }

    private boolean isTaken(String key, String fileName) {
        // A file on disk counts even when no entry names it, and another key's recorded name
        // counts even when its file is gone; the key's own entry is skipped, so it may keep the
        // name it already has.
        if (new File(directory, fileName).exists()) return true;
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            if (!e.getKey().equals(key) && e.getValue().fileName.equals(fileName)) return true;
        }
        return false;
    }

    /**
     * Keeps the name of the file at path; the file lies in the cache directory.
     */
    public synchronized void setPath(String key, String path) {
        // Only the last segment is kept, so getFilePath later rebuilds the path from the static
        // directory.
        item(key).fileName = new File(path).getName();
    }

    public void setPinned(final String key, boolean pinned) {
        final String path;
        synchronized (this) {
            CacheItem item = item(key);
            // The path is taken only on a change from pinned to unpinned; pinned to pinned, or
            // unpinned to unpinned, deletes nothing.
            path = item.pinned && !pinned ? getFilePath(key) : "";
            item.pinned = pinned;
        }
        // The existence check and the FileDeleter start run after the lock is released.
        if (!path.isEmpty() && new File(path).exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    // With no listener the result is dropped; the entry stays unpinned even when
                    // the deletion failed.
                    if (fileDeleteListener != null) {
                        fileDeleteListener.onFileDeleted(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Reads a map written by write from the named file in the app's files directory.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // The map read here has no listeners; whoever publishes it has to set them.
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // The first int is the entry count, so a count of zero or less gives an empty map; a
            // file that ends early throws EOFException, which is an IOException.
            for (int n = in.readInt(); n > 0; --n) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.fileName = in.readUTF();
                // valueOf throws IllegalArgumentException for a state name the enum lacks, which
                // AudioCacheLoader and AudioCacheUpdater report as ERROR.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.position = in.readInt();
                map.items.put(key, item);
            }
        }
        return map;
    }

    /**
     * Writes the count of items, then key, fileName, state name, pinned and position of each.
     */
    synchronized void write(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces the file's content; closing the try block flushes the buffers.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                // writeUTF allows at most 65535 encoded bytes per string, so a longer key or file
                // name throws UTFDataFormatException.
                out.writeUTF(e.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.position);
            }
        }
    }
}
