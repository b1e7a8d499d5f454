/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. onHandleIntent dispatches on
 * the action to loadPlaylistFile, the inline expand steps, or savePlaylistFile, and each path
 * records its progress through setStatus into both a field and shared preferences. The static
 * getters read that stored status, so other components can query it without a service instance.
 * Load and expand set the static currentPlaylist; expand and save read it. A cancel request is
 * acted on in onStartCommand, where it reaches the in-flight playlistFile or builder while the
 * worker thread is still busy.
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

public class Audio523698_PlaylistManager extends IntentService {
    /**
     * Written only through setStatus; volatile because onDestroy reads it on the main thread while
     * the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the file being read or written, so onStartCommand and onDestroy can set its cancelMode
     * from the main thread mid-operation.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a cancel request and never cleared here, so any later load or expand in the same
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private static final String PACKAGE = "com.fenvania.bestpopularsongs_fenvania.Audio523698";
    /**
     * Also serves as the base of every action and broadcast name via PREFIX.
     */
    private static final String SHARED_PREFERENCES = PACKAGE + ".PlaylistManager";
    private static final String PREFIX = SHARED_PREFERENCES + '.';
    // Extras use a prefix without the "Audio523698" part
    private static final String EXTRA_PREFIX = "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.";
    /**
     * Key under which setStatus stores the PlaylistStatus constant name.
     */
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Returns an {@link Intent} for loading the playlist files
     * specified by {@code filename}.
     *
     * @param context the context
     * @param filename the name of the playlist file
     * @return the intent
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylistFile; an intent built
        // without this extra gets one day instead, from the default in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio523698_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only on the fresh path; otherwise null, with the status saying why
     * (STALE, NOT_FOUND, ERROR_LOADING), or left unchanged when the file reports itself cancelled
     * or failed without throwing.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before open so that a cancel arriving on the main thread can mark it
        // during the read.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before open, so time spent opening does not count toward the file's age.
                long timeNow = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = timeNow - playlistFile.timestamp;
                    // Example: max age 86,400,000 ms and a timestamp 90,000,000 ms ago gives age >
                    // max, so STALE. A timestamp in the future gives negative age and is also
                    // STALE; a max age of 0 skips the check.
                    if (maxAgeMillisecs > 0L
                            && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. The stored string is always a constant
     * name written by setStatus, which valueOf needs; any other string would make it throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefix() { return PREFIX; }

    /**
     * Lets other code seed the playlist that a later expand or save request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty filename or null playlist fails at once with ERROR_SAVING. Otherwise it moves
     * through SAVING to SAVED and a saved broadcast, or to ERROR_SAVING plus an error broadcast if
     * the write throws.
     */
    private void savePlaylistFile(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field while writing; onDestroy does not cancel it because the status is
            // SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Uses commit rather than apply, so the new value is on disk before this returns and the
     * static getters in other components see it at once; this blocks only the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                //noinspection ApplySharedPref
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status as an extra, so callers must call setStatus first; receivers tell
     * failure kinds apart from it. Filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio523698_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio523698_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast path has a manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress its file is left to finish; any other read or write is
        // marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
                playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
        }
        // A builder that has not started or is still adding tracks is cancelled; a finished one is
        // left alone.
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the filename is checked, so an empty name still passes through
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);
                    // Cancellation wins over both the loaded and not-loaded outcomes. The builder
                    // checked here may be left over from an earlier expand in this same instance.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist == null) {
                            Intent plNotLoadedIntent = new Intent();
                            plNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            plNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status so receivers can tell STALE, NOT_FOUND,
                            // ERROR_LOADING, or a LOADING left by a failed read.
                            plNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            plNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(plNotLoadedIntent);
                        } else {
                            if (playlist != null) {
                                Intent plLoadedIntent = new Intent();
                                plLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                plLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before the broadcast is sent, so receivers calling
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                plLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                plLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(plLoadedIntent);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                int plResId;
                int trksNameResId;
                int trksDescResId;
                int trksTypeResId;
                Resources rsrc;
                String filename;
                Playlist playlist = null;
                Playlist tempPl;
                boolean savePl = false;
                // Snapshot of the static playlist, so the build uses one source even if
                // setCurrentPlaylist runs meanwhile.
                tempPl = currentPlaylist;
                if (tempPl != null) {
                    playlistId = tempPl.id;
                    // Four string-array resource ids giving parallel arrays of files, titles,
                    // descriptions and track types for addTracks; a missing extra yields 0.
                    plResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    trksNameResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    trksDescResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trksTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so savePl can be true; savePlaylistFile
                    // then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        savePl = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                boolean buildCancelled = false;
                // A cancel that arrived before building returns without creating a builder or
                // touching currentPlaylist.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else {
                    if (tempPl != null) {
                        rsrc = getResources();
                        if (rsrc != null) {
                            // Assigned to the field so a cancel on the main thread can stop it
                            // during addTracks. Id and title come from the source playlist;
                            // description, website, author and genre are copied next.
                            builder = new Playlist.PlaylistBuilder(tempPl.id, tempPl.title);
                            if (builder != null) {
                                String[] files = rsrc.getStringArray(plResId);
                                String[] trackNames = rsrc.getStringArray(trksNameResId);
                                String[] trackDescriptions = rsrc.getStringArray(trksDescResId);
                                String[] trackTypes = rsrc.getStringArray(trksTypeResId);
                                builder.description = tempPl.description;
                                builder.website = tempPl.website;
                                builder.author = tempPl.author;
                                builder.genre = tempPl.genre;
                                playlist = builder.addTracks(files, trackNames,
                                        trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Checked after build because a cancel may arrive while tracks are being added.
                // buildCancelled then stops both the success and the error path from running.
                if (builder != null && builder.isCancelled()) {
                    buildCancelled = true;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                if (!buildCancelled) {
                    if (playlist != null) {
                        // Order: status, AudioService notice, then currentPlaylist and the
                        // expanded broadcast, then an optional save. Receivers therefore see
                        // EXPANDED before the save changes the status to SAVING or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist. currentPlaylist is set to the built one
                        // just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        if (savePl) {
                            // Saves the newly built playlist, not the snapshot it was expanded
                            // from.
                            savePlaylistFile(playlist, filename);
                        }
                    }
                    else {
                        // Reached when resources or the builder were unavailable or build returned
                        // null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here and again inside savePlaylistFile; a null currentPlaylist or filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylistFile(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else
            if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
