/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports each outcome as a local broadcast. onHandleIntent picks a branch by intent action.
 * Loading reads a file and may reject it as stale. Expanding rebuilds the shared loaded playlist
 * with tracks from string-array resources and can then save it. Saving writes the loaded playlist
 * to a file. Each step records a PlaylistStatus both in a volatile field and in SharedPreferences,
 * so the static helpers can report progress from any context, while cancel requests are caught in
 * onStartCommand on the main thread and set flags the worker checks once its file or builder work
 * returns.
 */
package com.fenvania.bestpopularsongs_fenvania;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio523440_PlaylistManager extends IntentService {

    /**
     * Names the SharedPreferences file that holds the status and is the base of getPackagePrefix,
     * so changing it makes readStatus look in a different file than the one already written.
     */
    private static final String SERVICE_CLASS =
            "com.fenvania.bestpopularsongs_fenvania.Audio523440.PlaylistManager";

    /**
     * Request actions: onHandleIntent acts on LOAD, EXPAND and SAVE, while CANCEL takes effect in
     * onStartCommand.
     */
    private static final String ACTION_LOAD =
            "com.fenvania.bestpopularsongs_fenvania.Audio523440.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.fenvania.bestpopularsongs_fenvania.Audio523440.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.fenvania.bestpopularsongs_fenvania.Audio523440.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.fenvania.bestpopularsongs_fenvania.Audio523440.PlaylistManager.action.CANCEL";

    /**
     * Result actions, sent through LocalBroadcastManager, so only receivers registered inside this
     * app process get them; ERROR carries the status name in EXTRA_STATUS.
     */
    private static final String ACTION_SAVED =
            "com.fenvania.bestpopularsongs_fenvania.Audio523440.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            "com.fenvania.bestpopularsongs_fenvania.Audio523440.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_LOADED =
            "com.fenvania.bestpopularsongs_fenvania.Audio523440.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOT_LOADED =
            "com.fenvania.bestpopularsongs_fenvania.Audio523440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPANDED =
            "com.fenvania.bestpopularsongs_fenvania.Audio523440.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use a different prefix from the actions; senders and receivers must use these
     * exact strings.
     */
    private static final String EXTRA_FILENAME =
            "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE =
            "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Preference key under which the last status is stored. */
    private static final String PREF_STATUS = "STATUS";

    /** The playlist that is currently loaded. */
    private static Playlist loadedPlaylist;

    /** The status of any async processing that's running. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The playlist file that is actively loading or saving. */
    private volatile Playlist.PlaylistFile fileStore;

    /** The playlist expander that is currently running. */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by onStartCommand on the main thread and read by the worker in onHandleIntent; volatile
     * so the worker sees the change.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate; every broadcast goes through it, so nothing that sends may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The name passed to IntentService labels its single worker thread, which handles queued
     * intents in arrival order.
     */
    public Audio523440_PlaylistManager() {
        super("Audio523440_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which disables the staleness check; without this
     * extra onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio523440_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0l);
        return intent;
    }
    /**
     * Loads a playlist from a file.
     *
     * @param filename
     * The filename of the saved playlist to load.
     * @param maxAge
     * The maximum age of the saved file in milliseconds. Zero or less accepts any age.
     *
     * @return
     * The playlist that was loaded, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Published in the volatile field before open, so a cancel arriving in onStartCommand can
        // reach the file while it is being read.
        fileStore = new Playlist.PlaylistFile();
        Playlist playlist = null;

        if (fileStore != null) {
            try {
                // Taken before open, so the time spent opening does not count toward the file's
                // age.
                long timestamp = System.currentTimeMillis();
                fileStore.open(this, filename);
                // If the open was cancelled or failed without throwing, nothing is read, null is
                // returned and the status keeps the caller's value, LOADING when called from
                // onHandleIntent.
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    long elapsedTime = timestamp - fileStore.timestamp;

                    // With maxAge DAY_IN_MILLIS (one day), a file saved 25 hours ago gives 90000000 and
                    // is STALE. A save time in the future is STALE as well. A maxAge of zero or
                    // less skips this check.
                    if (maxAge > 0 && (elapsedTime < 0 || elapsedTime > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        //Actually load the playlist.
                        playlist = fileStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation and stores it in loadedPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the status last written by setStatus, or UNKNOWN when nothing is stored; valueOf
     * turns back the name() that setStatus writes and throws IllegalArgumentException for any
     * other string.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        String value;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences lastError = context.getSharedPreferences(SERVICE_CLASS, Context.MODE_PRIVATE);

        if (lastError != null && lastError.contains(PREF_STATUS)) {
            value = lastError.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return status;

    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts an expansion as loading too; SAVING is not counted here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts SAVING and EXPANDING only; LOADING is not counted, unlike in isLoading.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return  status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * SERVICE_CLASS plus a trailing dot.
     */
    public static String getPackagePrefix() {
        return SERVICE_CLASS + ".";
    }

    /**
     * Replaces the static playlist that EXPAND and SAVE read; it is shared by every instance of
     * this service in the process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio523440_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * failed starts true so that each path that does not finish a write (null playlist, null or
     * empty filename, or an IOException) ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean failed = true;

        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistFile(playlist);
            if (fileStore == null) {
                return;
            }

            try {
                fileStore.write(this, filename);
                // SAVED is stored before the broadcast, so a receiver calling readStatus already
                // sees it.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                failed = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first because broadcastError reads it; commit() writes synchronously,
     * so a readStatus call right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences lastError = getSharedPreferences(SERVICE_CLASS, Context.MODE_PRIVATE);
        if (lastError != null) {
            SharedPreferences.Editor editor = lastError.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus first; filename and id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcast = new Intent();

        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file operation is left alone while the status is SAVING; otherwise a read or write in
        // progress gets its cancel mode set, and a pending or running expansion is cancelled
        // either way.
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null && (fileStore.isReading() || fileStore.isWriting())) {
                fileStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This local shadows the field; after the work returns it combines the field with the file
        // and builder cancel states.
        boolean cancelled = false;


        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                /*
                 * Load a playlist and optionally ensure its not out of date.
                 */
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS
                );

                // A missing or empty filename fails at once without touching any file.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result, so a playlist read before the cancel
                    // arrived is dropped and CANCELLED_LOADING is broadcast.
                    cancelled = this.cancelled
                            || (fileStore != null && fileStore.isCancelled())
                            || (expander != null && expander.isCancelled());

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();

                        broadcast.setAction(ACTION_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();

                        broadcast.setAction(ACTION_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getCurrentPlaylist get
                        // this playlist.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                /*
                 * Expand the loaded playlist with the track lists given as
                 * string array resources.
                 */
                setStatus(PlaylistStatus.EXPANDING);
                // One snapshot of the shared playlist is used throughout, so a concurrent
                // setCurrentPlaylist cannot mix two playlists in one expansion.
                final Playlist topPlaylist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                String id = null;
                String filename = null;
                final boolean save;
                String[] filenames;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                Resources resources;

                if (topPlaylist != null) {
                    id = topPlaylist.id;
                    // Each extra is a string-array resource id; the four arrays are handed
                    // together to addTracks.
                    final int filenameIndex = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleIndex = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionIndex = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeIndex = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null and passes the empty-string test, so a requested
                    // save with no filename then fails in savePlaylist with ERROR_SAVING.
                    save = (! "".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, topPlaylist.id);
                        return;
                    } else if (topPlaylist != null
                            && (resources = getResources()) != null
                            && (this.expander = new Playlist.PlaylistBuilder(
                                    topPlaylist.id, topPlaylist.title
                            )) != null) {
                        filenames = resources.getStringArray(filenameIndex);
                        titles = resources.getStringArray(titleIndex);
                        descriptions = resources.getStringArray(descriptionIndex);
                        trackTypes = resources.getStringArray(trackTypeIndex);
                        // The builder was created with the original id and title; these lines
                        // carry over the remaining descriptive fields.
                        this.expander.description = topPlaylist.description;
                        this.expander.genre = topPlaylist.genre;
                        this.expander.author = topPlaylist.author;
                        this.expander.imageUrl = topPlaylist.imageUrl;
                        expandedPlaylist = this.expander
                                .addTracks(filenames, titles, descriptions, trackTypes).build();
                    }

                    // Checked after build, so a cancel during addTracks or build discards the
                    // result.
                    cancelled = this.expander != null && this.expander.isCancelled();
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; loadedPlaylist is replaced
                        // just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();

                            broadcast.setAction(ACTION_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, so a failed save later sets
                        // ERROR_SAVING and sends a separate error broadcast.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    // With no loaded playlist there is nothing to expand; the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                /*
                 * Save the currently loaded playlist.
                 */
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again when its inputs are valid; with no loaded
                // playlist it goes straight to ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                /*
                 * Cancelling is handled in onStartCommand().
                 */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*
         * A cancel request is handled here, before the intent is queued
         * behind the work that it cancels.
         */
        if (intent != null) {
            // Runs on the main thread as the request arrives, while the worker may still be inside
            // an earlier request.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (fileStore != null) {
                    fileStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the builder again and,
                // unless the status is SAVING, the file.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; when its turn comes, onHandleIntent
        // does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
