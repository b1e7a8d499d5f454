package com.fenvania.bestpopularsongs_fenvania;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the current AudioCacheMap and drives downloading, saving and loading through separate
 * services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater). Results come
 * back as local broadcasts and are re-announced as AudioCache broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Static and keyed by cache file name, so other components can reach a map by name. It stays
     * null until the first putCache.
     */
    private static Map<String, AudioCacheMap> caches;

    // current cache handling
    private String currentFileName = "";

    // save cache handling
    private String nextFileName = "";
    /**
     * An empty string means no save is in progress; it is reset whenever the saver receiver is
     * registered or unregistered.
     */
    private String pendingSaveFile;     // current save in progress
    private long pendingSaveTime;       // when the current save was started
    /**
     * isChanged compares this with lastSavedTime; equal millisecond stamps count as unchanged.
     */
    private long lastChangedTime;       // last time the cacheMap content had an important change
    private long lastSavedTime;         // last time a cacheMap was saved

    // load cache handling
    private String loadingFileName;     // name of the cacheMap that is currently being loaded

    // download file handling
    private Set<String> pendingDownloads;  // resource files currently downloading
    private int activeDownloads;

    // broadcast receiver
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // notifications
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // callback interface
    private StatusListener statusListener;

    /**
     * Deletion results from the map are re-announced as a DELETED or ERROR broadcast.
     */
    private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(final String key, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created before onCreate runs; onCreate attaches itemListener to it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Every item state change marks the map changed, so the next saveIfChanged writes it out.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.CacheState state) {
            markChanged();

            // broadcast status change
            Intent i = new Intent();
            i.setAction("com.fenvania.bestpopularsongs_fenvania.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Sent by enum name, so receivers can map it back with CacheState.valueOf.
            i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.STATUS", state.name());
            i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.FILE", key);
            broadcastManager.sendBroadcast(i);

            // notify listener
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /******
     * Helpers
     ******/

    private void markChanged() {
        lastChangedTime = System.currentTimeMillis();
    }

    /**
     * Always saves under currentFileName; while that is empty, startSaver makes this a no-op.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    private boolean isChanged() {
        return lastChangedTime > lastSavedTime;
    }

    /**
     * The save is dated when it started, so a change made while it ran still counts as unsaved.
     */
    private void markSaved() {
        lastSavedTime = pendingSaveTime;
    }

    /**
     * Rejects a null or empty key or a null map. A request for a file that is already being saved
     * is dropped rather than queued. The map is published under the key in the static caches
     * before the saver starts.
     */
    private void startSaver(String key, AudioCacheMap map) {
        if (key == null || key.isEmpty() || map == null) return;

        if (key.equals(pendingSaveFile)) return;

        Intent i = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.putCache(key, map);
        i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.FILENAME", key);
        pendingSaveFile = key;
        pendingSaveTime = System.currentTimeMillis();
        // On Android O and later a service started this way must call startForeground promptly.
        android.support.v4.content.ContextCompat.startForegroundService(this, i);
    }

    /**
     * Ignored for an empty key or when the same key is already loading. loadingFileName is cleared
     * again when the loader reports a result for it.
     */
    final void loadCache(String key) {
        if (key == null || key.isEmpty() || key.equals(loadingFileName)) return;

        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.FILENAME", key);
        loadingFileName = key;
        // Started as a plain service, unlike the saver and the updater, which are started as
        // foreground services.
        startService(i);

        // clear nextfilename
        if (key.equals(nextFileName)) nextFileName = "";
    }

    /**
     * Folds the current entries into the map loaded for key, makes that map current and stores it
     * under currentFileName, then deletes key's file, flags it not found and drops its static
     * entry. Returns true only when a map for key was in the static caches; the current file name
     * is refused so the live cache file is never deleted here.
     */
    private boolean removeMergedCache(final String key) {
        if (key == null || key.isEmpty()) return false;

        // we shouldn't delete by accident the current cache list
        if (key.equals(currentFileName)) return false;

        // make the cache in the map the new cacheMap
        final AudioCacheMap map = getCache(key);
        if (map != null) {
            if (map != null) {
                map.fileDeleteListener = mapListener;
                map.statusListener = itemListener;

                // merge and replace current cacheMap
                if (map != cacheMap && cacheMap != null) {
                    map.mergeFrom(cacheMap);
                }
                cacheMap = map;

                // set the cacheMap in the map
                AudioCacheService.putCache(currentFileName, cacheMap);
            }

            // remove the file
            final File file = getFileStreamPath(key);
            final String path = file.getAbsolutePath();
            if (file.exists()) {
                // The result is ignored; the not-found flag set below keeps the key from being
                // requested again whether or not the delete worked.
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(final boolean success) {
                        // NOP
                    }
                }).execute(path);
            }

            // make sure we won't reload it
            markNotFound(this, key);

            // remove the cached copy
            if (caches != null) {
                caches.remove(key);
            }

            return true;
        }

        return false;
    }

    final void broadcastLoaded(final String key) {
        Intent i = new Intent();
        i.setAction("com.fenvania.bestpopularsongs_fenvania.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.FILENAME", key);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.fenvania.bestpopularsongs_fenvania.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastErrorMessage(final String key, final String message) {
        Intent i = new Intent();
        i.setAction("com.fenvania.bestpopularsongs_fenvania.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.ERROR_MESSAGE", message);
        i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.FILE", key);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(final String key) {
        Intent i = new Intent();
        i.setAction("com.fenvania.bestpopularsongs_fenvania.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.FILENAME", key);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(final String key, final String path) {
        Intent i = new Intent();
        i.setAction("com.fenvania.bestpopularsongs_fenvania.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.FROM_URI", key);
        i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(final String key, final String path) {
        Intent i = new Intent();
        i.setAction("com.fenvania.bestpopularsongs_fenvania.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.FROM_URI", key);
        i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }

    final boolean isPending(final String key) {
        if (pendingDownloads == null || key == null) return false;
        return pendingDownloads.contains(key);
    }

    private void addPendingDownload(final String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    private void removePendingDownload(final String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }

    private void notifyUpdater(final String cacheKey, final String key, final String path, final Intent src) {
        if (cacheKey == null || cacheKey.isEmpty()) return;
        if (key == null || key.isEmpty()) return;
        if (path == null || path.isEmpty()) return;

        final Intent i = new Intent("com.fenvania.bestpopularsongs_fenvania.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        if (src != null) {
            i.putExtras(src.getExtras());
        }
        i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.AUDIO_CACHE_FILENAME", cacheKey);
        i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.KEY", key);
        i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.PATH", path);
        android.support.v4.content.ContextCompat.startForegroundService(this, i);
    }

    /**
     * Examples: "/a/b/song.mp3" gives "song.mp3", "C:\\m\\x.mp3" gives "x.mp3", "song.mp3" is
     * returned as is and null gives "". A backslash is searched only when there is no '/', so
     * "a/b\\c" gives "b\\c".
     */
    private static String fileNameOf(final String path) {
        if (path == null) return "";
        int idx = path.lastIndexOf('/');
        if (idx < 0) idx = path.lastIndexOf('\\'); // check windows style
        if (idx >= 0) return path.substring(idx + 1);
        return path;
    }

    /**
     * With no cached map for key, a map is registered under key and a load is started: the current
     * one when loaded is true, so the load merges its entries, else an empty one, so the previous
     * content no longer backs cacheMap. With a cached map, listeners are moved onto it, and when
     * loaded is true the current entries are merged into it. currentFileName is changed last.
     */
    private void setCurrentCache(String key, boolean loaded) {
        AudioCacheMap map = getCache(key);
        if (map == null) {
            if (!loaded || cacheMap == null) {
                cacheMap = new AudioCacheMap(mapListener);
                cacheMap.statusListener = itemListener;
            }
            AudioCacheService.putCache(key, cacheMap);
            loadCache(key);
        } else {
            map.fileDeleteListener = mapListener;
            map.statusListener = itemListener;
            if (loaded && cacheMap != null && map != cacheMap) {
                // merge current with new map
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFileName = key;
    }

    private void saveCache(String key) {
        startSaver(key, cacheMap);
    }

    /**
     * Built once and reused; the channel id must match the one created in onCreate.
     * setOnlyAlertOnce keeps progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            final String channelId = "audio_cache";

            // build a notification
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each download call adds one to activeDownloads; this removes one, and at zero it saves
     * pending changes and leaves foreground, removing the notification. Example: three downloads
     * give 3, and only the third finish saves and calls stopForeground. The clamp keeps an extra
     * finish from driving the count below zero.
     */
    private void onDownloadFinished() {
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /******
     * Static Helpers
     ******/

    public static void putCache(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0) return;
        if (caches == null) caches = new ConcurrentHashMap<>();
        if (caches == null) return;
        if (map != null) {
            caches.put(key, map);
        } else {
            caches.remove(key);
        }
    }

    public static AudioCacheMap getCache(final String key) {
        if (key == null || key.length() <= 0) return null;
        if (caches == null) return null;
        return caches.get(key);
    }

    /**
     * The flag is stored as "notfound_" + key in preferences named after this class, in private
     * mode. apply writes asynchronously, and nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, final String key) {
        if (key == null || key.length() <= 0) return;
        SharedPreferences sharedPrefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (sharedPrefs == null) return;
        SharedPreferences.Editor ed = sharedPrefs.edit();
        if (ed == null) return;
        ed.putBoolean("notfound_" + key, true);
        ed.apply();
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }

    public final void setStatus(String key, CacheItem.CacheState state) {
        if (cacheMap != null) cacheMap.setState(key, state);
    }    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }


    /*****
     * Service Interface (for client API)
     *****/

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /******
     * Overrides
     ******/

    @Override
    public void onCreate() {
        super.onCreate();

        // get the broadcast manager
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        // the helpers that have no context find the network and the cache directory through these
        ConnectionSettings.context = getApplicationContext();
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();

        // initialize notifications
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; IMPORTANCE_LOW keeps download
        // notifications silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId = "audio_cache";
            final NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // make sure we always have an empty cache container
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = itemListener;

        // create downloader receiver
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvania.bestpopularsongs_fenvania.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fenvania.bestpopularsongs_fenvania.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fenvania.bestpopularsongs_fenvania.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fenvania.bestpopularsongs_fenvania.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fenvania.bestpopularsongs_fenvania.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // create saver receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvania.bestpopularsongs_fenvania.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fenvania.bestpopularsongs_fenvania.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fenvania.bestpopularsongs_fenvania.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Reset only when the receiver is registered here, because a save result from
                // before this instance cannot be matched.
                pendingSaveFile = "";
            }
        }

        // create loader receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvania.bestpopularsongs_fenvania.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fenvania.bestpopularsongs_fenvania.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.fenvania.bestpopularsongs_fenvania.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fenvania.bestpopularsongs_fenvania.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // create updater receiver
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvania.bestpopularsongs_fenvania.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.fenvania.bestpopularsongs_fenvania.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.fenvania.bestpopularsongs_fenvania.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // clean receivers
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save the cacheMap if it has changed
        saveIfChanged();

        // clear the listeners
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.fileDeleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    /**
     * START_NOT_STICKY means the service is not restarted after being killed. A missing FILENAME
     * falls back to the current file.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.fenvania.bestpopularsongs_fenvania.AudioCache.action.START")) {
            // just start service, no other actions
        } else if (action.equals("com.fenvania.bestpopularsongs_fenvania.AudioCache.action.SAVE_CACHE")) {
            // save cache

            // if a cacheMap was specified, then use it, otherwise use the current cacheMap
            String filename = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            // save unless only-if-changed is set and the cacheMap has not changed
            boolean onlyIfChanged = intent.getBooleanExtra("com.fenvania.bestpopularsongs_fenvania.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChanged()) {
                // saveCache always writes the current cacheMap, so a different FILENAME stores the
                // current content under that name.
                saveCache(filename);
            }
        } else if (action.equals("com.fenvania.bestpopularsongs_fenvania.AudioCache.action.LOAD_CACHE")) {
            // load cache
            String filename = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadCache(filename);
        } else if (action.equals("com.fenvania.bestpopularsongs_fenvania.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.fenvania.bestpopularsongs_fenvania.AudioCache.action.DOWNLOAD")) {
            final String url = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.fenvania.bestpopularsongs_fenvania.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.fenvania.bestpopularsongs_fenvania.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenvania.bestpopularsongs_fenvania.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.fenvania.bestpopularsongs_fenvania.AudioCache.action.DELETE")) {
            final String url = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.FROM_URI");
            deleteCache(url);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getCacheItem(key);
        }

        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.containsItem(key);
        }

        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }

        return false;
    }

    @Override
    public final String getPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }

        return "";
    }

    /**
     * The path of a file stored in the cache directory under fileName (an item's fileName).
     */
    public final String getCachePath(String fileName) {
        return new File(cacheMap.getDirectory(), fileName).getPath();
    }

    @Override
    public final boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * A key that is already pending returns true at once and takes no new foreground hold. Only a
     * download that is actually started raises the counter and enters foreground, so every hold is
     * released by the downloader's result.
     */
    @Override
    public final boolean download(String key, boolean overwrite, boolean autoplay, final PendingIntent intent) {
        // if it is already downloading or queued
        if (isPending(key)) return true;

        // start downloading the cache for the specified key
        if (cacheMap != null && key != null && key.length() > 0) {
            // if the item is already in the cache
            if (!overwrite && cacheMap.isDownloaded(key)) {
                String path = cacheMap.getFilePath(key);
                File file = new File(path);
                if (file.exists()) {
                    // confirm that the item is in the ready mode
                    cacheMap.setState(key, CacheItem.CacheState.READY);

                    // send broadcast message, the file is already in the cache
                    Intent i = new Intent();
                    i.setAction("com.fenvania.bestpopularsongs_fenvania.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.FROM_URI", key);
                    i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(i);
                    return true;
                }
            }

            // check to ensure we are connected
            if (ConnectionSettings.isConnected()) {
                final Notification n = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // start in foreground mode
                ++activeDownloads; // this one will ensure as long as there are queued downloads, we stay alive
                startForeground(R.id.audio_download_notification, n);

                // mark the file as queued
                cacheMap.setState(key, CacheItem.CacheState.QUEUED);

                // make sure the cache directory exists
                File file = new File(cacheMap.getDirectory());
                // The return value is ignored; it is false when the directory already exists.
                file.mkdirs();

                // reserve the item path
                String path = cacheMap.newFilePath(key);
                // The path is reserved before the downloader starts, so the path sent in TO_PATH
                // and the path stored in the map are the same.
                cacheMap.setPath(key, path); // lock the path, so it won't be changed

                // start the file downloader
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.FROM_URI", key);
                i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.TO_PATH", cacheMap.getFilePath(key));
                i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.ACCEPT_HEADER", "audio/*");  // accepts only audio files
                i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.AUTOPLAY", autoplay);        // set the autoplay flag
                // The receiver compares this name with currentFileName to decide where the result
                // is stored.
                i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.AUDIO_CACHE_FILENAME", currentFileName); // pass the current filename
                i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.TIMESTAMP", System.currentTimeMillis());

                if (intent != null) {
                    i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.AUTOPLAY_INTENT", intent);
                }
                // The downloader is always told not to overwrite, whatever overwrite was passed
                // here.
                i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.OVERWRITE", false);

                // do not accept html mime type
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                i.putStringArrayListExtra("com.fenvania.bestpopularsongs_fenvania.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // start in background
                startService(i);

                // add to pending downloads
                addPendingDownload(key);

                return true;
            }
        }

        return false;
    }

    @Override
    public final void setPinned(String key, boolean pinned) {
        // change the pinned attribute of the item
        if (cacheMap != null) {
            cacheMap.setPinned(key, pinned);
        }
    }

    /**
     * A cancel is sent only for QUEUED or DOWNLOADING items; the outcome comes back as a CANCELLED
     * broadcast from FileDownloader.
     */
    @Override
    public final void cancelDownload(String key) {
        // if cacheMap is available
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(key);
            // if queued or already downloading
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                // send a cancel intent
                Intent i = new Intent("com.fenvania.bestpopularsongs_fenvania.FileDownloader.action.CANCEL", null, getApplicationContext(),
                        FileDownloader.class);
                i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.FROM_URI", key);
                i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(i);
            }
        }
    }

    /**
     * cacheMap is non-null while this receiver is registered, because it is registered in onCreate
     * after cacheMap is set and unregistered in onDestroy before cacheMap is cleared.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();


            final String fileName = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.AUDIO_CACHE_FILENAME");
            // A result tagged with the current file name is always applied to cacheMap; a result
            // for another file is applied only if cacheMap already holds the key.
            boolean isCurrent = fileName != null && fileName.equals(currentFileName);

            // the download has just started
            if ("com.fenvania.bestpopularsongs_fenvania.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // only process if the key is an active item
                    if (isCurrent || cacheMap.containsItem(key)) {
                        // file is downloading
                        String path = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.TO_PATH");
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);

                        // put the item into pending downloads
                        addPendingDownload(key);

                        // broadcast that the download has started
                        Intent i = new Intent();
                        i.setAction("com.fenvania.bestpopularsongs_fenvania.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.FROM_URI", key);
                        i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }

            // the download is finished
            if ("com.fenvania.bestpopularsongs_fenvania.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // process the item
                final String key = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // only process if the key is an active item
                    if (isCurrent || cacheMap.containsItem(key)) {
                        // file downloaded
                        String path = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.TO_PATH");
                        // A finished download is pinned as well as marked downloaded.
                        cacheMap.setPinned(key, true);
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.fenvania.bestpopularsongs_fenvania.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.fenvania.bestpopularsongs_fenvania.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                // fire the autoplay pending intent now
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException cex) {
                                    // bad luck
                                }
                            }
                        }

                        // remember whether the download was active, then remove it from the pending downloads
                        boolean contains = isCurrent || isPending(key);
                        removePendingDownload(key);

                        // send broadcast
                        broadcastDownloaded(key, path);

                        // if active, decrease and stop background if needed
                        if (contains) {
                            // get out of foreground mode if all files are downloaded
                            onDownloadFinished();
                        }
                    }

                    // the download belongs to another cache file, let the updater service store it
                    if (!isCurrent) {
                        final String path = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.TO_PATH");
                        notifyUpdater(fileName, key, path, intent);
                    }
                }
            }

            // the progress was updated
            if ("com.fenvania.bestpopularsongs_fenvania.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // set the progress to the notification
                final String key = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // only process if the key is an active item
                    if (isCurrent || cacheMap.containsItem(key)) {
                        // set the processed bytes
                        long progress = intent.getLongExtra("com.fenvania.bestpopularsongs_fenvania.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.fenvania.bestpopularsongs_fenvania.extra.TOTAL_BYTES", 0);

                        // extract file name from path
                        String path = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.TO_PATH");
                        String displayName = path != null ? fileNameOf(path) : "";

                        // update progress on the notification
                        final Notification n = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            }

            // the download was cancelled
            if ("com.fenvania.bestpopularsongs_fenvania.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // process the item
                final String key = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // only process if the key is an active item
                    if (isCurrent || cacheMap.containsItem(key)) {
                        // set state as canceled
                        cacheMap.setState(key, CacheItem.CacheState.CANCELLED);

                        // only remove the download if this is the current cacheMap or the download is pending
                        if (isCurrent || isPending(key)) {
                            removePendingDownload(key);

                            // if active, decrease and stop background if needed
                            onDownloadFinished();
                        }
                    }
                }
            }

            // the download failed
            if ("com.fenvania.bestpopularsongs_fenvania.FileDownloader.broadcast.ERROR".equals(action)) {
                // process the item
                final String key = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // only process if the key is an active item
                    if (isCurrent || cacheMap.containsItem(key)) {
                        // mark the item as failed
                        cacheMap.setState(key, CacheItem.CacheState.ERROR);

                        // send broadcast message
                        String errorMessage = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(key, errorMessage);
                        } else {
                            broadcastError();
                        }

                        // only remove the download if this is the current cacheMap or the download is pending
                        if (isCurrent || isPending(key)) {
                            removePendingDownload(key);

                            // if active, decrease and stop background if needed
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Only results for the file in pendingSaveFile are handled; any others are ignored. Every
     * outcome clears the pending save and starts a deferred load, but only SAVED moves
     * lastSavedTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.fenvania.bestpopularsongs_fenvania.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    markSaved();

                    // send broadcast to clients
                    Intent i = new Intent();
                    i.setAction("com.fenvania.bestpopularsongs_fenvania.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(i);

                    // clear pending save
                    pendingSaveFile = "";

                    // load next if needed
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.fenvania.bestpopularsongs_fenvania.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    // send broadcast to clients
                    broadcastCancelled(fileName);

                    // clear pending save
                    pendingSaveFile = "";

                    // load next if needed
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.fenvania.bestpopularsongs_fenvania.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    // send broadcast to clients
                    broadcastError();

                    // clear pending save
                    pendingSaveFile = "";

                    // load next if needed
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /******
     * Audio Cache Loader Receiver
     *****/

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // A merge-and-delete load goes to removeMergedCache. Any other load is applied only
            // when its name is the current file, or when there is no current file yet (then the
            // loaded one becomes current); loads for other names are ignored.
            if ("com.fenvania.bestpopularsongs_fenvania.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {

                    boolean delete = intent.getBooleanExtra("com.fenvania.bestpopularsongs_fenvania.extra.MERGE_AND_DELETE", false);
                    if (delete) {

                        // merge current cache with the newly loaded cache
                        if (removeMergedCache(fileName)) {
                            markChanged();

                            // tell service clients that the cache was loaded
                        broadcastLoaded(fileName);

                        }

                    } else if (fileName.equals(currentFileName) || currentFileName.isEmpty()) {
                        // The loaded map is looked up by name in the static caches, and the
                        // current entries are merged into it.
                        setCurrentCache(fileName, true);

                        // clear nextFile if needed
                        if (fileName.equals(nextFileName)) nextFileName = "";

                        // we just replaced cacheMap, it is officially updated
                        markChanged();

                        // tell service clients that the cache was loaded
                        broadcastLoaded(fileName);

                        // clear loading caches
                        loadingFileName = "";
                    }
                }
            } else if ("com.fenvania.bestpopularsongs_fenvania.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.fenvania.bestpopularsongs_fenvania.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // if in the case of a merge and delete, the file is not found simply mark
                // that the file was not found on the local memory
                String fileName = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.FILENAME");
                boolean delete = intent.getBooleanExtra("com.fenvania.bestpopularsongs_fenvania.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete, a missing file is only flagged, so mergeAndDelete will
                // not ask for it again.
                if (delete) {

                    // file doesn't exist locally, simply mark that file can not be found
                    markNotFound(AudioCacheService.this, fileName);

                } else if (fileName != null && fileName.equals(loadingFileName)) {

                    // cache wasn't found
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.fenvania.bestpopularsongs_fenvania.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.FILENAME");
                boolean delete = intent.getBooleanExtra("com.fenvania.bestpopularsongs_fenvania.extra.MERGE_AND_DELETE", false);
                if (!delete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }    @Override
    public final void mergeAndDelete(String key) {

        if (key.length() > 0) {
            // make sure the not found file name was not marked already
            boolean markedAsNotFound = false;
            SharedPreferences sharedPrefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                markedAsNotFound = sharedPrefs.getBoolean("notfound_" + key, false);
            }
            if (!markedAsNotFound && !key.equals(currentFileName)) {

                // send the load cache command
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.FILENAME", key);
                i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.MERGE_AND_DELETE", true);
                startService(i);
            }
        }
    }

    /**
     * key must not be null. Selecting the current name does nothing. With no current name yet, the
     * existing content is kept and taken over under key. Otherwise the current map is stored under
     * its old name and saved before switching, and the new map is used as found with no merge, or
     * loaded fresh when none is cached.
     */
    public final void selectCache(String key) {
        if (key.length() > 0) {
            if (cacheMap != null) {
                if (key.equals(currentFileName)) return;

                // no current cache file yet, take over the current content
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentCache(key, true);
                    return;
                }

                // keep and save the current cache before switching
                AudioCacheService.putCache(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            setCurrentCache(key, false);
        }
    }

    /**
     * Reports from AudioCacheUpdater for downloads stored into a non-current file. Autoplay fires
     * only after the item has been stored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.fenvania.bestpopularsongs_fenvania.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // retrieve key and set as saved cacheMap item
                final String key = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.PATH");

                    final boolean autoplay = intent.getBooleanExtra("com.fenvania.bestpopularsongs_fenvania.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent pi = intent.getParcelableExtra("com.fenvania.bestpopularsongs_fenvania.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ex) {}
                        }
                    }

                    // check if the download is still pending
                    if (isPending(key)) {
                        removePendingDownload(key);

                        // we finished saving the item so also send these updates
                        broadcastDownloaded(key, path);

                        // if active, decrease and stop background if needed
                        onDownloadFinished();
                    } else {
                        // not pending, just broadcast
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.fenvania.bestpopularsongs_fenvania.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // retrieve key and remove from pending items
                final String key = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(key);

                        // if active, decrease and stop background if needed
                        onDownloadFinished();
                    }
                }
            } else if ("com.fenvania.bestpopularsongs_fenvania.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // retrieve key and remove from pending items
                final String key = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(key);

                        // if active, decrease and stop background if needed
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Needs a connection and an item marked downloaded. It returns true even when the file is
     * already gone, in which case the item is unpinned and reset right away. When the file exists,
     * state changes only in the delete callback and only on success.
     */
    @Override
    public final boolean deleteCache(final String key) {
        if (cacheMap == null || key == null || key.length() <= 0
                || !ConnectionSettings.isConnected()) return false;

        if (!cacheMap.isDownloaded(key)) return false;

        final String path = cacheMap.getFilePath(key);
        if (path != null && path.length() > 0) {
            final File file = new File(path);
            if (file.exists()) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(final boolean success) {
                        if (success) {
                            cacheMap.setPinned(key, false);
                            cacheMap.setState(key, CacheItem.CacheState.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
                return true;
            }
            cacheMap.setPinned(key, false);
            cacheMap.setState(key, CacheItem.CacheState.READY);
        }
        return true;
    }
}
