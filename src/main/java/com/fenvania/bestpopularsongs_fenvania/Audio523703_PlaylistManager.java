/*
 * Runs playlist work one intent at a time on the IntentService worker thread. A load intent reads
 * a playlist file and accepts it only when its timestamp is within a maximum age. An expand intent
 * rebuilds the current playlist with tracks from four string array resources and can then save it,
 * and a save intent writes the current playlist to a file. Results go out as local broadcasts, and
 * the loaded or expanded playlist is kept in a static field for later expand and save intents.
 * Each step records a PlaylistStatus in a field and in private shared preferences, where the
 * static is... helpers read it, while cancel intents skip the queue in onStartCommand.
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
 * Service that loads a {@link Playlist} from a file, expands it from string array resources and
 * saves it to a file again, reporting the results through local broadcasts. The current status
 * is kept in the shared preferences.
 */
public class Audio523703_PlaylistManager extends IntentService {
    private static final String PACKAGE = "com.fenvania.bestpopularsongs_fenvania.Audio523703.";
    private static final String _PREFERENCES_NAME = PACKAGE + "PlaylistManager";
    private static final String _ACTION_PREFIX = PACKAGE + "PlaylistManager.";
    /**
     * Extra keys use a prefix without the Audio523703 segment, so they differ from the action
     * prefix; senders and receivers must use these constants rather than building keys by hand.
     */
    private static final String _EXTRA_PREFIX = "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.";
    public static final String ACTION_LOAD = _ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = _ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = _ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = _ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_ERROR = _ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = _ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = _ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = _ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = _ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_PLAYLIST_ID = _EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = _EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = _EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_STATUS = _EXTRA_PREFIX + "extra.STATUS";

    /**
     * Long milliseconds; zero or less disables the age check in loadPlaylist, and a load intent
     * without this extra falls back to one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = _EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_TITLES_RES_ID = _EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = _EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = _EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the filename extra is not the empty string; with a null filename the flag is
     * still read, and savePlaylist then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = _EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Key under which setStatus stores the enum name and from which getStatus parses it back with
     * valueOf.
     */
    private static final String _PREFERENCES_STATUS = "STATUS";
    /**
     * Static, so it is shared with every caller of getCurrentPlaylist; it is set on a successful
     * load or expand and read as the input of expand and save intents.
     */
    static private Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * builds on the worker thread; this field lets a cancel reach the builder of the running job.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Holds the file of the current load or save so that a cancel or onDestroy can set its cancel
     * mode from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Set by a cancel intent on the main thread and checked by the worker after a load and before
     * an expansion.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Mirrors the last value written by setStatus; the error and not-loaded broadcasts report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio523703_PlaylistManager() {
        super("Audio523703_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist with the given filename, regardless of its age.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio523703_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero makes loadPlaylist accept the file whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return _ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; the stored string is always written with
     * status.name(), which lets valueOf parse it.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(
                _PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(_PREFERENCES_STATUS)) {
            status = PlaylistStatus.valueOf(
                    preferences.getString(_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Is the Expansion running?
     *
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean isRunning = (getStatus(context) == PlaylistStatus.EXPANDING);
        return isRunning;
    }

    /**
     * Is the {@link #loadPlaylist(String, long) Load} or the Expansion running?
     *
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isRunning = false;
        PlaylistStatus status = getStatus(context);
        switch (status) {
            case LOADING:
            case EXPANDING:
                isRunning = true;
                break;
        }
        return isRunning;
    }

    /**
     * Is the {@link #savePlaylist(Playlist, String) Save} or the Expansion running?
     *
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isRunning = false;
        PlaylistStatus status = getStatus(context);
        switch (status) {
            case SAVING:
            case EXPANDING:
                isRunning = true;
                break;
        }
        return isRunning;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a file still being read or written is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isReading() || playlistFile.isWriting())) {
            playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }
        // A builder that is still pending or running is cancelled so the expansion on the worker
        // thread stops.
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so the status is stored before the broadcast that follows
        // each setStatus call.
        SharedPreferences preferences = getSharedPreferences(_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(_PREFERENCES_STATUS, status.name());
                editor.commit();
            }

        }
    }


    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Intent broadcast;
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked so that observers see LOADING for the whole
                // attempt.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once; the error broadcast carries the
                // filename only when it is not null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
                // Cancellation is checked before the result, so a playlist read just before a
                // cancel is discarded and reported as CANCELLED_LOADING.
                if (cancelRequested ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached when loadPlaylist returned null without a cancel; the status it left
                    // (STALE, NOT_FOUND or ERROR_LOADING) goes out in EXTRA_STATUS so receivers
                    // can tell the cases apart.
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                String filename;
                Playlist playlist;

                // Expansion starts from the static current playlist, so a load or an earlier
                // expansion must have succeeded first; otherwise the result is ERROR_EXPANDING.
                Playlist tmpPlaylist = getCurrentPlaylist();
                if (tmpPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlist = tmpPlaylist;
                // The id is kept before the variable is replaced by the built playlist, so error
                // broadcasts after the build still name the original playlist.
                String playlistId = playlist.id;

                // Each resource id defaults to 0 when its extra is absent.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // For example, filename "" gives false even when the flag is true, while a
                // non-empty filename uses the flag as sent.
                boolean saveAfter = ("".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new builder keeps the id and title, and the copied fields carry the
                        // base URI, image URL, analytics URI and filters over into the expanded
                        // playlist.
                        playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (playlistBuilder != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistBuilder.baseUri = playlist.baseUri;
                            playlistBuilder.imageUrl = playlist.imageUrl;
                            playlistBuilder.analyticsUri = playlist.analyticsUri;
                            playlistBuilder.filters = playlist.filters;
                            playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }

                // A cancel from onStartCommand or onDestroy during the build wins over any
                // playlist that build returned and is reported as CANCELLED_EXPANDING.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist before the broadcast goes
                    // out.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs inside this same intent on the worker thread, moving the
                    // status through SAVING to SAVED or ERROR_SAVING and sending its own
                    // broadcast.
                    if (saveAfter) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; when none is set, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = Audio523703_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Handles a cancel request right away instead of queueing it behind the running work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Runs on the main thread while the worker may be inside onHandleIntent; the
                // volatile fields let the flag and the cancel calls reach the running job at once.
                cancelRequested = true;
                if (playlistFile != null) {
                    playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels a builder that is
                // still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still handed to super and so queued, and onHandleIntent ignores it
        // when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included, while the filename and playlist id are added only
        // when they are not null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads a {@link Playlist} from the given file, unless it is older than the given maximum age.
     *
     * @param filename Absolute or relative filename to load a {@link Playlist} from.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return playlist;
        }
        long currentTime = 0L;
        try {
            // The time is taken before the file is opened, so the age is measured from the start
            // of the load.
            currentTime = System.currentTimeMillis();
            playlistFile.open(this, filename);
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                playlist = null;
            } else {
                // For example, a timestamp of 1000 and a current time of 5000 give 4000 ms, which
                // the one-day default of 86400000 accepts; a timestamp later than the current time
                // gives a negative age, which is rejected unless the maximum is zero or less.
                long expiredMilliSeconds =
                        currentTime -
                                playlistFile.timestamp;
                if (maxAgeMilliSeconds <= 0L ||
                        (expiredMilliSeconds >= 0L && expiredMilliSeconds <= maxAgeMilliSeconds)) {
                    playlist = playlistFile.readPlaylist(this);
                    // FRESH is set only after the playlist has been read, so a failed read leaves
                    // ERROR_LOADING instead.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null; // stale
                }
            }
        } catch (FileNotFoundException fnfEx) {
            // A missing file is a separate NOT_FOUND status and prints no stack trace.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ix) {
            ix.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Writes the {@link Playlist} to the given file and broadcasts the result.
     *
     * @param filename Absolute or relative filename to save the {@link Playlist} to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Invalid input is reported before the status moves to SAVING, so the stored status goes
        // straight to ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.write(this, filename);
            // SAVED is stored before the saved broadcast, so receivers that query getStatus
            // already see it.
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);

        } catch (IOException ix) {
            ix.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            // A failed write is reported with the filename but without a playlist id.
            broadcastError(filename, null);
        }

    }

}
