/*
 * Runs playlist load, expand and save jobs in a background service and reports each outcome
 * through local broadcasts. Callers start it with an action intent. onHandleIntent handles one
 * intent at a time and records a progress status both in a field and in private shared
 * preferences, then sends a broadcast naming the result. A loaded or expanded playlist is kept in
 * the static currentPlaylist, and later expand and save intents read it from there. A cancel
 * intent is caught in onStartCommand before it is queued; it sets flags that the load and expand
 * branches check.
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

public class Audio523706_PlaylistManager extends IntentService {
    public static final String ACTION_PLAYLIST_LOAD = "com.fenvania.bestpopularsongs_fenvania.Audio523706.PlaylistManager.action.LOAD";
    public static final String ACTION_PLAYLIST_EXPAND = "com.fenvania.bestpopularsongs_fenvania.Audio523706.PlaylistManager.action.EXPAND";
    public static final String ACTION_PLAYLIST_SAVE = "com.fenvania.bestpopularsongs_fenvania.Audio523706.PlaylistManager.action.SAVE";
    public static final String ACTION_PLAYLIST_CANCEL = "com.fenvania.bestpopularsongs_fenvania.Audio523706.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.fenvania.bestpopularsongs_fenvania.Audio523706.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends with no playlist and no cancellation; EXTRA_STATUS then carries the
     * reason, such as STALE or NOT_FOUND.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvania.bestpopularsongs_fenvania.Audio523706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvania.bestpopularsongs_fenvania.Audio523706.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.fenvania.bestpopularsongs_fenvania.Audio523706.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.fenvania.bestpopularsongs_fenvania.Audio523706.PlaylistManager.broadcast.ERROR";
    /**
     * Unlike the action and broadcast constants, the extra keys lack the "Audio523706." segment,
     * so getActionPrefix does not match them.
     */
    public static final String EXTRA_FILENAME = "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.STATUS";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent, a
     * day is used.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The status is stored by enum name under this key, and getStatus turns it back with valueOf,
     * so stored names must match current enum constants.
     */
    private static final String KEY_STATUS = "STATUS";
    private static final String SHARED_PREFS_NAME = "com.fenvania.bestpopularsongs_fenvania.Audio523706.PlaylistManager";
    /**
     * Static, so it survives between service instances in the same process; every expand and save
     * intent acts on whatever the last successful load or expand put here.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the IntentService worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set, this stays true for the rest of this instance, so any load or expand still handled
     * by it reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and save, so a cancel reaches only the file operation that is current.
     */
    private volatile Playlist.PlaylistFile storage;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Covers the action and broadcast constants, which all start with this exact string.
     */
    public static String getActionPrefix() {
        return "com.fenvania.bestpopularsongs_fenvania.Audio523706.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted value, so it works from any component even when the service is not
     * running. Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

        if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Reflects the last status written, which stays in preferences across process restarts until
     * the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio523706_PlaylistManager() {
        super(Audio523706_PlaylistManager.class.getSimpleName());
    }

    /**
     * Max age 0 makes loadPlaylist skip the staleness check, so the file loads whatever its
     * timestamp. The context is used only to target this class.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audio523706_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so results reach only receivers registered in
        // this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the write is left to finish. Otherwise, any read or write still in
        // progress is flagged as cancelled before the service goes away.
        if (status != PlaylistStatus.SAVING) {
            if(storage != null && (storage.isReading() || storage.isWriting())) {
                storage.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The field is written first so that broadcastError, on the same thread, reports the new
     * value. commit writes synchronously, so getStatus called elsewhere sees the change once this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, on the main thread, because onHandleIntent would only reach the cancel
        // intent after the running job finished. stopSelf ends the service, and the cancel intent
        // still goes to super, whose queued copy does nothing in onHandleIntent.
        if (intent != null && ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (storage != null) {
                storage.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS); // playlist stays active for a day by default

                Playlist loadedPlaylist = null;

                // A null or empty filename skips file access entirely and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAge);

                    // Checked only after loadPlaylist returns, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was read; that playlist is dropped and
                    // currentPlaylist keeps its old value.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced only on a successful load that was not cancelled.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // did not load playlist
                        final Intent broadcastIntent = new Intent();

                        // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the file reported failure without
                        // throwing.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is read once, so later changes to currentPlaylist do not alter the
                // playlist being expanded.
                Playlist playlistToExpand = currentPlaylist;

                Playlist expandedPlaylist = null;

                if (playlistToExpand != null) {
                    String playlistToExpandId = playlistToExpand.id;

                    // All four ids are needed: a missing one defaults to 0, and getStringArray
                    // throws Resources.NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still lets the extra
                    // through, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename)) ?
                            false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancellation is checked before any resources are read. The early return
                    // skips building and broadcasting.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else {
                        if (playlistToExpand != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Stored in the field before the arrays are read, so
                                // onStartCommand and onDestroy can cancel the build while it runs.
                                expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);

                                if (expander != null) {
                                    String[] filesArray = res.getStringArray(filesResId),
                                            titlesArray = res.getStringArray(titlesResId),
                                            descriptionsArray = res.getStringArray(descriptionsResId),
                                            trackTypesArray = res.getStringArray(trackTypesResId);

                                    Playlist.PlaylistBuilder builder = expander;
                                    // Metadata is copied from the playlist being expanded; only
                                    // the tracks come from the four resource arrays, passed in the
                                    // order files, titles, descriptions, track types.
                                    builder.description = playlistToExpand.description;
                                    builder.author = playlistToExpand.author;
                                    builder.imageUrl = playlistToExpand.imageUrl;
                                    builder.genre = playlistToExpand.genre;

                                    expandedPlaylist = builder.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                            .build();
                                }
                            }
                        }
                    }

                    // The builder's cancel flag decides the outcome even if build returned a
                    // playlist; that playlist is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpandId);

                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist; currentPlaylist is replaced only after
                        // this call.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast is sent, so receivers of EXPANDED can read
                            // the new playlist through getCurrentPlaylist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast, so listeners may see EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING as separate events.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    }
                } else {
                    // Reached when no load or expand has yet stored a playlist in this process;
                    // the error broadcast then carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status first. Filename and id are
     * added only when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Assigned before open so that a cancel arriving during open can reach this instance.
        storage = new Playlist.PlaylistFile();

        if (storage != null) {
            try {
                // Taken before open, so time spent opening does not count toward the file's age.
                long now = System.currentTimeMillis();

                storage.open(this, filename);

                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long lastModified = storage.timestamp,
                            age = now - lastModified;

                    // With maxAge of one day (86,400,000 ms), a file written 3 hours ago has age
                    // 10,800,000 and loads as FRESH. One written 2 days ago (172,800,000) is
                    // STALE. A timestamp in the future gives a negative age and is STALE unless
                    // maxAge is 0 or less.
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        playlist = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Called before onHandleIntent stores the playlist in currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else { // playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch(FileNotFoundException e) {
                    setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Any path that does not reach the return ends in ERROR_SAVING: a null playlist, a null or
     * empty filename, or an IOException from write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // While status is SAVING, onDestroy leaves this write alone. A cancel intent still
                // sets its cancel mode.
                storage = new Playlist.PlaylistFile(playlist);

                if (storage != null) {
                    try {
                        storage.write(this, filename);

                        setStatus(PlaylistStatus.SAVED);

                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Skips the error report at the end, which every failed path falls through
                        // to.
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
