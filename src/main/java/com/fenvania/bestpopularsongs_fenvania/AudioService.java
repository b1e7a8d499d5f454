/*
 * A bound and started Service that owns one MediaPlayer at a time for the current Playlist; each
 * track gets a new player, and the old one is released first. Commands come in as onStartCommand
 * actions or bound method calls, and every change of state, track, text, position or error goes
 * out as a local broadcast. A PLAY for a list the service does not hold is parked in the pending
 * fields while the load PendingIntent is sent; the list then reaches adopt through handOver on the
 * main thread. A track that fails is retried up to MAX_RETRIES times before an ERROR broadcast and
 * a stop.
 */
package com.fenvania.bestpopularsongs_fenvania;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer: asset tracks through their file descriptor under the list's
 * folder, files and streams by their url. The screens bind to it, hand it their list and send it
 * the actions of the get*Action() methods; it tells them what it does through local broadcasts.
 * At the end of a track it moves on by the list's repeat and shuffle modes (Playlist.advance).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Copied into Playlist.playbackState on every setState and sent by name with STATE_CHANGED.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.fenvania.bestpopularsongs_fenvania.";
    private static final String ACTION_START = PREFIX + "audio.action.START";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /**
     * Extras a start intent may carry; PLAYER_TYPE is sent back with every STATE_CHANGED
     * broadcast.
     */
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /**
     * Broadcast actions; each carries CATEGORY_DEFAULT, added by broadcast().
     */
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** A track that fails is tried this many times more before ERROR is sent. */
    private static final int MAX_RETRIES = 2;

    /** The running service; read and written on the main thread only. */
    private static AudioService running;

    /** The retries of the current track so far; the screens clear it when they hand over a list. */
    public int retryCount;

    /**
     * Gives bound screens this instance through ServiceBinder.
     */
    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; duration, position and seeking use
     * the player only then.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Taken from each start intent's PLAYER_TYPE; the old value is kept when the extra is missing.
     */
    private int playerType;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";

    /** A PLAY for a list the service does not hold yet waits here until a manager loads it. */
    private boolean autoStart;
    /**
     * Index and title of the waiting PLAY; the title finds the track again if the loaded list
     * holds it at another index.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;

    /** A playlist manager has loaded a saved list (called on the manager's worker thread). */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A playlist manager has expanded a list (called on the manager's worker thread). */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist list) {
        // Posting to the main looper moves the list to the thread that runs the start commands and
        // owns the player.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A list that arrives after the service has been destroyed is dropped.
                if (running != null && list != null) {
                    running.adopt(list);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only while it still points at this instance, so a newer instance registered in
        // between stays.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, does nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (action == null) {
            // START_NOT_STICKY: the system does not recreate the service after killing it.
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // With no id, or the id of the list already held, play runs at once. Example: held
            // list "top" and a PLAY for "top" at index 4 plays track 4 directly.
            if (playlistId == null || (playlist != null && playlistId.equals(playlist.id))) {
                play(index);
            } else {
                // Played once a manager has loaded the list (adopt).
                autoStart = true;
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingTitle = intent.getStringExtra(EXTRA_TITLE);
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        // The PendingIntent asks a manager to load the list; the list comes back
                        // through onPlaylistLoaded, and adopt plays it.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            } else if (state == PlaybackState.Preparing) {
                // onPrepared then leaves it paused
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // With no list or an empty one, PREV is ignored.
            if (playlist != null && playlist.size() != 0) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // advance returns false when the list has nowhere to go, and NEXT then leaves playback
            // as it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * The action strings are private; the screens build their intents from these getters.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Neither stops nor restarts playback; the next command uses the new list.
        this.playlist = playlist;
    }

    /** False drops a PLAY that waits for its list to be loaded. */
    public void setAutoStart(boolean autoStart) {
        // Set to false, it also stops adopt from starting the waiting list when it arrives.
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is prepared: its duration and position can be read. */
    public boolean hasTrack() {
        // prepared alone is not enough: the state must also not be Stopped.
        return prepared && state != PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.source.isLive();
    }

    /** The track the player has (perhaps no longer the list's current one), or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In milliseconds; -1 when unknown. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** In milliseconds; -1 when unknown. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            // Ignored unless a track is prepared; the broadcast carries the position asked for,
            // not the one the player reaches.
            player.seekTo(position);
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a list, OFF is reported here and SEQUENTIAL for shuffle.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a list the mode is kept nowhere; a list handed over later brings its own.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * A PLAY of the track the player already has resumes it; any other index starts that track.
     * An index the list lacks starts the first track in play order.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.hasIndex(index)) {
            // Example: index -1 on a three-track list sets the index to -1 and advances once, so
            // the first track in play order under the shuffle mode becomes the index.
            playlist.setCurrentIndex(-1);
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        // All three checks have to hold: not stopped, the index is the list's current one, and the
        // player's item matches the list's item by source, url and title. A replaced list whose
        // item at that index differs starts playback from the beginning.
        if (state != PlaybackState.Stopped && playlist.isCurrent(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (state == PlaybackState.Paused) {
                // Paused before onPrepared: prepared is false, so the state goes back to Preparing
                // and onPrepared starts the player.
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
            // Playing or Preparing on the same track: nothing changes.
            return;
        }
        playTrack(index);
    }

    /** Starts the track at index from its beginning. */
    private void playTrack(int index) {
        // The old player is released before the index check, so even an invalid index ends the old
        // track.
        releasePlayer();
        if (!playlist.hasIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // A null title gives an empty now-playing text.
        nowPlayingText = (currentItem.title != null) ? currentItem.title : "";
        // Preparing is broadcast before the text and track broadcasts, so receivers see the new
        // state first.
        setState(PlaybackState.Preparing);
        Intent textIntent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(textIntent);
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        // The stream type has to be set before the player is prepared.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Example: folder "music" and url "a.mp3" open the asset music/a.mp3; an empty
                // folder opens a.mp3.
                String path = TextUtils.isEmpty(playlist.folder) ? currentItem.url
                        : playlist.folder + "/" + currentItem.url;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    // setDataSource duplicates the descriptor, so it can be closed right after.
                    descriptor.close();
                }
            } else {
                // a downloaded track plays from its cached file
                AudioCacheMap cache = AudioCacheService.getCache(AudioCacheMap.SHARED_FILE);
                // Only a downloaded entry in the shared cache file switches to the local file;
                // otherwise the url is played from the network.
                player.setDataSource((cache != null) && cache.isDownloaded(currentItem.url)
                        ? cache.getFilePath(currentItem.url) : currentItem.url);
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Errors from opening the source take the same retry path as player errors.
            failed(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A successful prepare resets the count, so every track gets its own MAX_RETRIES.
        retryCount = 0;
        // If PAUSE came during preparation the state is Paused, and the prepared track waits until
        // play() starts it.
        if (state == PlaybackState.Preparing) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // TRACK_ENDED lets advance apply repeat and shuffle; false means the list has ended and
        // playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    /** The current track could not be played: it is tried again, then ERROR and stop. */
    private void failed(String message) {
        // Example: with MAX_RETRIES 2 a failing track is opened three times in all before ERROR is
        // sent.
        if (retryCount < MAX_RETRIES && playlist != null && playlist.hasIndex(playlist.getCurrentIndex())) {
            retryCount++;
            playTrack(playlist.getCurrentIndex());
            return;
        }
        // Cleared so that the next track starts with a full count.
        retryCount = 0;
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
        stop();
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state; the service stays alive while screens are still bound
        // to it.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so hasTrack is false after any release.
        prepared = false;
    }

    /**
     * Takes a manager's list: the list a waiting PLAY asked for is played; a new copy of the list
     * being played replaces it, on the same track.
     */
    private void adopt(Playlist list) {
        // Only the list the waiting PLAY named starts playback; autoStart is cleared first, so a
        // later copy of that list does not restart it.
        if (autoStart && list.id != null && list.id.equals(pendingPlaylistId)) {
            autoStart = false;
            int index = pendingIndex;
            AudioItem item = list.getItem(index);
            // Example: pending index 2 with title "B", but the loaded list holds "B" at 5, so 5 is
            // played; if no title matches, index 2 stays.
            if (pendingTitle != null && (item == null || !pendingTitle.equals(item.title))) {
                for (int i = 0; i < list.size(); i++) {
                    if (pendingTitle.equals(list.getItem(i).title)) {
                        index = i;
                        break;
                    }
                }
            }
            playlist = list;
            playTrack(index);
        } else if (playlist != null && playlist.matches(list) && !playlist.isSameAs(list)) {
            // indexOf keeps the list pointed at the track the player has; -1 leaves the new list's
            // own index.
            int index = list.indexOf(currentItem);
            if (index != -1) {
                list.setCurrentIndex(index);
            }
            // The new list takes the current state, since setState only ever wrote it into the old
            // list.
            list.playbackState = state;
            playlist = list;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        // Receivers can tell which player the state belongs to by this type.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // Receivers' filters must list CATEGORY_DEFAULT, since every category of the intent has to
        // appear in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
