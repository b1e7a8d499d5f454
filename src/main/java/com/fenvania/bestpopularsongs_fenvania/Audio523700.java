/*
 * Runs a track-list screen with playback controls, and keeps the list, seek bar, title and buttons
 * in step with a separately bound playback service through local broadcasts. The list is built
 * straight from resource arrays when it cannot be expanded. Otherwise a playlist manager service
 * loads it from a saved JSON file or expands it, and its broadcasts swap the new list in and merge
 * it with whatever list the playback service already holds. onStart binds the playback and cache
 * services and registers three receivers, and onStop undoes each of them. Shuffle and repeat
 * choices live in shared preferences and are pushed onto both the activity's list and the
 * service's list. Each track's context menu offers info, sharing, caching and setting it as a
 * system sound; the sound path first clears the write-settings and storage permission checks.
 */
package com.fenvania.bestpopularsongs_fenvania;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own button listener, adapter item-click listener and adapter context-menu listener,
 * so every user action on the controls or rows lands in a method of this instance, which then
 * talks to the bound services.
 */
public class Audio523700 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledFlag = true;

    /**
     * Shared by every instance of the screen; isParentReachable asks it whether a parent screen
     * can be reached.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

    /**
     * -1 means no theme chosen yet; onCreate swaps in the default theme index, which sharing later
     * uses to look up the app name when there is no track text.
     */
    int themeIndex = -1;

    /**
     * Last text handed to setTrackTitle, even when the title view was not found. It is saved in
     * the state bundle and compared against the no-track string to decide whether the service's
     * now-playing text may replace it.
     */
    private String statusText;
    /**
     * Palette colour from onToolbarSwatchReady, also painted onto the music control bar.
     */
    private int toolbarColor;
    /**
     * Root of every action, extra and broadcast name below. The filters built in onStart match
     * these exact strings, so a sender that builds its names differently is never heard.
     */
    static private final String ACTION_PREFIX = "com.fenvania.bestpopularsongs_fenvania.";

    /**
     * Action prefixes for the playback, cache, playlist-manager and set-sound services; an action
     * is the prefix plus a verb such as "action.PLAY" or "action.DOWNLOAD".
     */
    private final static String SERVICE_PREFIX = ACTION_PREFIX + "audio.";
    static private final String CACHE_SERVICE_PREFIX = ACTION_PREFIX + "AudioCache.";
    static private final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static private final String PLAYLIST_MANAGER_PREFIX = ACTION_PREFIX + "Audio523700.PlaylistManager.";
    static private final String PLAYLIST_MANAGER_EXTRA = ACTION_PREFIX + "PlaylistManager.extra.";
    static private final String RINGTONE_SERVICE_PREFIX = ACTION_PREFIX + "SetRingtoneService.";

    /**
     * Extras read by the set-sound service: the track item, the list's folder and one of the
     * RingtoneManager TYPE_ values.
     */
    static private final String SOUND_ITEM_EXTRA = RINGTONE_SERVICE_PREFIX + "AUDIO_ITEM";
    private static final String SOUND_FOLDER_EXTRA = RINGTONE_SERVICE_PREFIX + "AUDIO_FOLDER";
    static private final String SOUND_TYPE_EXTRA = RINGTONE_SERVICE_PREFIX + "RINGTONE_TYPE";
    static private final String RINGTONE_SET_ACTION = RINGTONE_SERVICE_PREFIX + "RINGTONE_SET";
    static private final String RINGTONE_ERROR_ACTION = RINGTONE_SERVICE_PREFIX + "ERROR";

    /**
     * Request codes that double as a record of which sound type to set once a permission comes
     * back; onRequestPermissionsResult and requestPermissionThenSet map 1, 2 and 3 onto ringtone,
     * notification and alarm.
     */
    private static final int SET_RINGTONE_PERMISSIONS_REQUEST = 1;
    private static final int SET_NOTIFICATION_PERMISSIONS_REQUEST = 2;
    private static final int SET_ALARM_PERMISSIONS_REQUEST = 3;
    /**
     * Remembers the sound request and track across the permission round trips (settings screen,
     * then storage dialog); -1 in either means nothing is waiting, and every exit path resets both
     * to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Extras understood by the playback and cache services, including the track to play, the
     * player type, the download source and autoplay pending intents.
     */
    static private final String TRACK_INDEX_EXTRA = ACTION_PREFIX + "extra.TRACK_INDEX";
    static private final String PLAYLIST_ID_EXTRA = ACTION_PREFIX + "extra.PLAYLIST_ID";
    static private final String AUTOPLAY_EXTRA = ACTION_PREFIX + "extra.AUTOPLAY";
    static private final String AUTOPLAY_INTENT_EXTRA = ACTION_PREFIX + "extra.AUTOPLAY_INTENT";
    static private final String LOAD_INTENT_EXTRA = ACTION_PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static private final String TITLE_EXTRA = ACTION_PREFIX + "extra.TITLE";
    static private final String PLAYLIST_MANAGER_PREFIX_EXTRA = ACTION_PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static private final String PLAYER_TYPE_EXTRA = ACTION_PREFIX + "extra.PLAYER_TYPE";
    static private final String FROM_URI_EXTRA = ACTION_PREFIX + "extra.FROM_URI";
    static private final String STATE_EXTRA = ACTION_PREFIX + "extra.STATE";
    static private final String SEEK_POSITION_EXTRA = ACTION_PREFIX + "extra.SEEK_POSITION";
    static private final String NOW_PLAYING_TEXT_EXTRA = ACTION_PREFIX + "extra.NOW_PLAYING_TEXT";
    static private final String ERROR_MESSAGE_EXTRA = ACTION_PREFIX + "extra.ERROR_MESSAGE";

    /**
     * Broadcasts sent by the playback service; AudioServiceReceiver handles them only while the
     * service holds this screen's list.
     */
    static private final String STATE_CHANGED_BROADCAST = BROADCAST_PREFIX + "STATE_CHANGED";
    static private final String NOW_PLAYING_TEXT_CHANGED_BROADCAST = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static private final String POSITION_CHANGED_BROADCAST = BROADCAST_PREFIX + "POSITION_CHANGED";
    static private final String TRACK_CHANGED_BROADCAST = BROADCAST_PREFIX + "TRACK_CHANGED";
    static private final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";

    /**
     * These include PLAYLIST_MANAGER_PREFIX, which carries this class's name, so only this
     * screen's playlist manager broadcasts reach PlaylistManagerReceiver.
     */
    static private final String PLAYLIST_LOADED_BROADCAST = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
    static private final String PLAYLIST_NOT_LOADED_BROADCAST = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static private final String PLAYLIST_SAVED_BROADCAST = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
    static private final String PLAYLIST_EXPANDED_BROADCAST = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static private final String PLAYLIST_ERROR_BROADCAST = PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";

    /**
     * PLAYLIST_ID is the list's folder (its assets live below it). The list's id, which matches
     * compares, is this class's name; changing it makes a playlist already held by a running
     * service count as another list.
     */
    static private final String PLAYLIST_FILENAME = "Audio523700_playlist.json";
    /**
     * Used as the builder path both when building from resources in onCreate and in
     * expandPlaylist, so a list built either way has the same path.
     */
    static private final String PLAYLIST_ID = "Audio523700/playlist_963426_794747_523700";

    /**
     * Ids for the managed dialogs shown through showDialog and built in onCreateDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_LOADING_DIALOG = 3;
    /**
     * Bundle keys under which onSaveInstanceState stores the track-info and status state that
     * onCreate reads back.
     */
    static private final String TRACK_INFO_TITLE = "TrackInfoTitle";
    static private final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static private final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    static private final String TRACK_INFO_YEAR = "TrackInfoYear";
    static private final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static private final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static private final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static private final String LAST_BAD_HTML = "LastBad7Html";
    static private final String GETTING_TRACK_INFO = "GettingTrackInfo";
    static private final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static private final String STATUS_TEXT = "StatusText";
    static private final String START_PROGRESS_ACTION = "StartProgressWhenActionReady";
    static private final String REFRESH_ACTION = "NeedRefreshAction";
    static private final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Starts as a semi-opaque white until applyThemeColor replaces it. The active colour tints the
     * play, pause, skip buttons, title and times and the "on" state of shuffle and repeat; the
     * inactive colour marks their "off" state.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Keys in the activity's own preferences (getPreferences), written by savePlaylistState; the
     * two mode keys below live instead in the shared player preferences from getPlayerPreferences.
     */
    static private final String PREF_PLAYLIST_INDEX = "listIndex";			// int
    static private final String PREF_CURRENT_TRACK = "currentTrack";			// int
    static private final String PREF_PLAYER_STATE = "playerState";			// string
    static private final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";			// string
    static private final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Feature switches; the context-menu and menu builders add or drop the matching entries.
     */
    private boolean shareMenuEnabled = true;					// turn on sharing option in menu
    private boolean shareEnabled = true;							// turn on sharing option in context menu
    private boolean ringtoneEnabled = true;                         // turn on sound setting
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * Read from the podcast preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so a new message replaces the text shown instead of
     * queuing another toast.
     */
    private Toast toast = null;

    /**
     * serviceBinding is true from the bindService call until onStop; serviceBound is true once
     * connected. Together they stop onStart from binding twice and tell onStop whether to unbind.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    /**
     * Playback connection: on connect it adopts the service's list when it matches this screen's
     * list, or gives this screen's list to a service that has none, then runs any autoplay request
     * from the launching intent.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder from the service is expected to be a ServiceBinder; get() can still yield
            // null, which the checks below allow for.
            ServiceBinder actionBinder = (ServiceBinder) binder;
            audioService = (AudioService) actionBinder.service.get();
            serviceBound = true;
            // Refreshes the controls straight away, before any list is exchanged, so a service
            // already playing shows its state at once.
            updatePlaybackUi();

            if (audioService != null) {
                // onStop stops the time blinking, so a paused track of this list starts it again
                // here.
                boolean isPlaying = isPlayingCurrentPlaylist();
                if (isPlaying && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            // Nothing is exchanged until both the local list and the service exist; a list still
            // loading is handed over later by PlaylistManagerReceiver.
            if (playlist != null && audioService != null) {
                // See if service already has a list assigned

                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service list is adopted only when matches says it is the same list;
                // otherwise both are left as they are, so a service playing another list keeps
                // playing it. A null or empty service list is replaced by this screen's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // same playlists; use service's so currently-playing track shows up in list
                        playlist = servicePlaylist;
                        // Resets the service's retry count and turns its autostart off, so
                        // connecting alone never starts playback.
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }

                // An autoplay request is used once: the index from the intent wins, then
                // autoPlayFirst plays track 0, and both are cleared so a reconnect does not
                // replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Icons follow the saved preferences, not the service, so they show the last user
            // choice.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache connection: selects the shared cache file, folds this screen's own older cache file
     * into it, then starts a cache sync now that the service can be queried.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder actionBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) actionBinder.service.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio523700_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops the cache session with the connection; cacheService itself is kept.
            cacheSession = null;
        }
    };

    /**
     * Non-null once the cache service has connected; CacheSyncTask and the caching menu actions
     * call it directly, falling back to startService intents when it is null.
     */
    private AudioCacheService cacheService;
    private AudioCacheController cacheSession;

    private AudioService audioService;
    /**
     * Replaced whenever the playlist manager broadcasts a loaded or expanded list, or with the
     * service's own instance when they match.
     */
    private Playlist playlist;							// music playlist (null = no current tunes)

    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private boolean timeBlinkOn = false;
    /**
     * Each tick flips the current-time view between visible and invisible; it runs while a track
     * of this list is paused and stopTimeBlink ends it with the view left visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    private TextView trackTitleView;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and time once per second. It reposts itself only while the service
     * reports playing, and it ends early once onStop clears seekBar, so the loop dies with the
     * screen.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                // -1 means the service has no position; the text then shows "0:00".
                int position = audioService.getPosition();	// get track position in millisecs
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);		// update in 1 second
                }
            }
        }
    };

    private int initialRotation = -1;				// screen rotation
    /**
     * Track index from the launching intent, or -1; autoPlayFirst asks for track 0 instead and is
     * set false in onCreate.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;

    /**
     * playlistExpandable says whether the list comes through the playlist manager;
     * needRefreshAction decides whether the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;

    protected RecyclerView recycler;						// list of tracks
    protected LinearLayoutManager layoutManager;			// list layout

    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Set when the refresh animation is asked for before the menu exists; onCreateOptionsMenu
     * starts the animation once the item is there.
     */
    private boolean startProgressOnReady;
    private MenuItem refreshItem;

    /**
     * At most one sync runs: startCacheSync and onStop cancel the previous task.
     */
    private CacheSyncTask cacheTask;

    private boolean retaining;

    // Track info
    AudioItem pendingItem;
    /**
     * The info lookup in flight; cancelled by onDestroy and by cancelling the loading dialog, and
     * cleared when results are shown.
     */
    TrackInfoTask loadTask;
    boolean showingTrackInfo;
    /**
     * URL whose stream lookup is skipped: isNewHtml treats an equal URL as not new, so the info
     * dialog opens without stream data.
     */
    volatile String lastBadHtml;
    /**
     * View inside the info dialog; onSaveInstanceState reads its scroll position and
     * onPrepareDialog fills its fields.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved and restored with the state so the dialog reopens at
     * the same place.
     */
    int trackInfoScrollY;

    //
    // Public methods
    //

    @Override
    public void onClick(View view) {
        // Each control button asks the service by intent rather than by direct call; prev and next
        // move only the local cursor when the service is not holding this list.
        if (view != null) {
            switch (view.getId()) {
                // Play resends the list first, then starts the current index, or 0 when there is
                // no list.
                case R.id.play:
                    if (audioService != null) {
                        // Set the playlist to make sure it's not null (necessary for notification),
                        // and to make sure it didn't change (e.g. sort order)
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra(TRACK_INDEX_EXTRA, trackIndex);
                        intent.putExtra(PLAYER_TYPE_EXTRA, 0);

                        // Nothing happens when the service has not connected yet.
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // With the service on this list the service moves to the previous track;
                    // otherwise only the highlighted row moves and nothing starts playing.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    // Same split as prev: the service advances, or the local list advances with a
                    // MANUAL reason and the rows are redrawn.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                    // A toggle: SEQUENTIAL turns into SHUFFLE and any other mode into SEQUENTIAL,
                    // with a toast naming the new state.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, e.g. two taps from OFF
                    // give ALL_TRACKS.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index such as -1 means the adapter has no row to play.
        if (index < 0) {
            return;
        }
        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // The menu group id names the action and the item id carries the track index;
        // onContextItemSelected decodes both. No menu is built for an index the list does not
        // hold.
        if (playlist == null || !playlist.hasIndex(trackIndex)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(trackIndex);

        // The info entry (group 6) is only offered when the row has an item to look up.
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone (group 1) needs a phone service; notification (2), alarm (3) and share (4)
        // depend only on their switches.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Sound groups 1 to 3 first need write-settings access, then storage
                    // permission; requestWriteSettingsPermission detours through the system screen
                    // and onActivityResult resumes at requestPermissionThenSet.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(SET_RINGTONE_PERMISSIONS_REQUEST, trackIndex);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE_PERMISSIONS_REQUEST, trackIndex);
                        }
                        return true;
                    }
                    return true;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(SET_NOTIFICATION_PERMISSIONS_REQUEST, trackIndex);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSIONS_REQUEST, trackIndex);
                        }
                        return true;
                    }
                    return true;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(SET_ALARM_PERMISSIONS_REQUEST, trackIndex);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM_PERMISSIONS_REQUEST, trackIndex);
                        }
                        return true;
                    }
                    return true;

                case 4:
                    if (shareEnabled) {
                        // Share builds a plain-text send intent from the selected track; a missing
                        // list or item shows a toast instead and nothing is sent.
                        int errorStringId = -1;
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String extraText = buildNowPlayingText(selectedItem);
                                if (extraText.length() == 0) {
                                    String appName = AppAppearance.getAppName(this, themeIndex);
                                    extraText = getString(R.string.listening_to, appName);
                                }
                                // ACTION_SEND with text/plain lets the user pick any app that
                                // accepts shared text.
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);
                            } else {
                                errorStringId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorStringId = R.string.error_no_playlist;
                        }
                        if (errorStringId != -1) {
                            Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    return true;

                // Track info: the item is parked in pendingItem and the loading dialog's
                // onPrepareDialog starts the lookup for it.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            selectedItem.source.isLive();
                            pendingItem = selectedItem;
                            showDialog(TRACK_LOADING_DIALOG);
                        }
                    }
                    return true;

                // Start and save: only downloadable, non-live items. A pending intent to the
                // playback service is handed to the cache service, so playback of this track
                // starts once the download finishes.
                case 11:	// start and save
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Each pending intent gets its own request code from IdGenerator, so
                            // the play intent and the load intent below are kept as separate
                            // pending intents instead of replacing one another.
                            int requestCode = IdGenerator.next();

                            // Names AudioService directly because audioService can still be null
                            // here.
                            Intent playIntent = new Intent(SERVICE_PREFIX + "action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra(TRACK_INDEX_EXTRA, trackIndex);
                            playIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
                            if (playlist != null) {
                                playIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            }
                            // Carries the playlist-manager prefix and a pending load intent, which
                            // lets the play request reach this list's manager, even if this screen
                            // has gone.
                            playIntent.putExtra(PLAYLIST_MANAGER_PREFIX_EXTRA, Audio523700_PlaylistManager.getActionPrefix());
                            String title = audioItem.title;
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(TITLE_EXTRA, title);
                            }

                            Intent loadIntent = Audio523700_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra(LOAD_INTENT_EXTRA, PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // Flags 0: a pending intent with the same request code and intent
                            // would be reused as is.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service gets the call directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with the autoplay pending
                                // intent as an extra.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent(CACHE_SERVICE_PREFIX + "action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(FROM_URI_EXTRA, audioItem.url);
                                    intent.putExtra(AUTOPLAY_EXTRA, true);
                                    intent.putExtra(AUTOPLAY_INTENT_EXTRA, pendingIntent);
                                    startService(intent);
                                }
                                // Leaves the switch, and the method then returns true at its end.
                                break;
                            }
                            // Shown when getService gave no pending intent.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;

                // Cache only: queues the download with no autoplay, again only for downloadable,
                // non-live items.
                case 12:	// cache only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.url);
                            } else {
                                Intent intent = new Intent(CACHE_SERVICE_PREFIX + "action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(FROM_URI_EXTRA, audioItem.url);
                                intent.putExtra(AUTOPLAY_EXTRA, false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs the bound cache service; with none connected the choice
                    // does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                    return true;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    break;
                case 16:	// pause
                    // Pause and stop act only on the track the service is playing from this list;
                    // any other track is ignored.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    return true;
                case 17:	// stop
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    return true;
                // Reset position: for the service's current track it seeks to 0 and zeroes the
                // cached progress; for any other track only the cached progress is zeroed, which
                // needs the cache service.
                case 18:	// reset position
                    if (audioService != null && playlist != null) {
                        boolean listChanged = false;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getPathAt(trackIndex), 0);
                            }
                            listChanged = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getPathAt(trackIndex), 0);
                                listChanged = true;
                            }
                        }

                        // Rows are redrawn so the zeroed progress appears.
                        if (listChanged) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                // Delete cached file: direct call when the cache service is bound, otherwise a
                // DELETE intent with the track URL.
                case 19:	// delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.url);
                            } else {
                                Intent intent = new Intent(CACHE_SERVICE_PREFIX + "action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(FROM_URI_EXTRA, audioItem.url);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    return true;
                // Unknown groups go to the base class.
                default:
                    return super.onContextItemSelected(item);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the settings screen, the decision rests on canWriteSettings rather than
        // resultCode. When allowed, the saved request and track continue to the storage permission
        // step; when not, the pending pair is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Permission granted
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestPermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                // Permission denied
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant sets the remembered track as the matching sound type; a denial does nothing.
        // Either way the pending pair is cleared afterwards, even for codes this screen did not
        // ask for.
        switch (requestCode) {
            case SET_RINGTONE_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    //
    // Protected methods
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: controls are wired before any state is restored, and the list is built or
        // requested only after themeIndex and the saved state are known.
        super.onCreate(savedInstanceState);

        // Local broadcast manager used for every receiver registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio523700_activity_title);

        // Inflate the music control buttons
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is a stub inflated on first create; if inflation yields no view the stub
        // is hidden.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of one set on
            // the stub.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The fields may already hold views, so lookups happen only when they are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout of the whole view when its rows change.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppAppearance.getDefaultTheme(this);
        }

        // Restore saved view state
        boolean isTrackInfoInBundle = false;
        // Restores the track-info dialog, the pending lookup, status text and menu flags; a
        // pending item in the bundle means a lookup was under way when the screen was torn down.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            isTrackInfoInBundle = pendingItem != null;

            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressOnReady = savedInstanceState.getBoolean(START_PROGRESS_ACTION);
            needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        // See if we were passed anything
        Intent intent = getIntent();
        if (intent != null) {
            // An "AutoPlayTrack" extra of -1 or absent means no track is started on connect.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // With no load already in progress, an expandable list is requested from the manager and a
        // fixed list is built at once from resources; with a load in progress this screen just
        // waits for the manager's broadcast.
        if (!Audio523700_PlaylistManager.isLoading(this)) {
            // Whether the list is expandable is decided from the track types and files resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio523700_track_types, R.array.Audio523700_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a day-old playlist unless track info is being shown
                long maximumAge = (!showingTrackInfo && !isTrackInfoInBundle) ? (24 * 3600 * 1000) : 0;

                // Start loading the playlist
                loadPlaylist(maximumAge);
            } else {
                // Builds the fixed list from the resource arrays, with this class's name as id and
                // the saved shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PLAYLIST_ID;
                builder = builder.withResources(this, R.array.Audio523700_track_files, R.array.Audio523700_track_titles, R.array.Audio523700_track_descriptions, R.array.Audio523700_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();

                // Shows the new list and runs any autoplay that is due.
                refreshList();
            }
        } else {
            // After a recreation the restored flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio523700_track_types, R.array.Audio523700_track_files);

                needRefreshAction = playlistExpandable;
            }

            // If the manager is already expanding, the refresh spinner is shown, deferred until
            // the menu exists when needed.
            if (Audio523700_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Do ads
        AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Screen rotation recorded at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();		// screen rotation
        }

        // Use default theme color
        applyThemeColor(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio523700_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent screen lookup uses the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        // Ads are placed again once the base activity's delayed ad load fires.
        super.onDelayedAdLoad();
        AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // -1 means no swatch; then only the text colour is applied and the control bar keeps its
        // colour.
        if (swatch != -1) {
            toolbarColor = swatch;

            LinearLayout headerBar = (LinearLayout) findViewById(R.id.music_controls);
            if (headerBar != null) {
                headerBar.setBackgroundColor(toolbarColor);
            }
        }
        // Button, title and time tints follow the toolbar text colour.
        applyThemeColor(textColor);
    }

    /**
     * Works out active and inactive tints, then paints every control with them. Passing -1 takes
     * the text colour of the toolbar theme; when the theme attribute resolves to 0, activeColor
     * keeps its previous value.
     */
    private void applyThemeColor(int themeColor) {
        // Work out the active and inactive colors
        if (themeColor == -1) {
            int theme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeAttrs.getTextColor(ThemeAttrs.resolveTheme(this, theme));
                activeColor = themeColor;
            }
        } else {
            activeColor = themeColor;
        }
        // Inactive equals active unless a toolbar theme exists, in which case
        // ThemeAttrs.blendColor mixes it with the theme.
        inactiveColor = activeColor;
        int theme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeAttrs.blendColor(ThemeAttrs.resolveTheme(this, theme), activeColor);
        }

        // Music control buttons
        ImageView themeWidget = (ImageView) findViewById(R.id.play);
        if (themeWidget != null) {
            themeWidget.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        themeWidget = (ImageView) findViewById(R.id.pause);
        if (themeWidget != null) {
            themeWidget.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView themedTextView = (TextView) findViewById(R.id.track_title);
        if (themedTextView != null) {
            themedTextView.setTextColor(activeColor);
        }

        // Other indicators
        themedTextView = (TextView) findViewById(R.id.time_current);
        if (themedTextView != null) {
            themedTextView.setTextColor(activeColor);
        }
        themeWidget = (ImageView) findViewById(R.id.prev);
        if (themeWidget != null) {
            themeWidget.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        themeWidget = (ImageView) findViewById(R.id.next);
        if (themeWidget != null) {
            themeWidget.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        themeWidget = (ImageView) findViewById(R.id.indicator_shuffle);
        if (themeWidget != null) {
            themeWidget.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        themeWidget = (ImageView) findViewById(R.id.indicator_repeat);
        if (themeWidget != null) {
            themeWidget.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        themedTextView = (TextView) findViewById(R.id.time_total);
        if (themedTextView != null) {
            themedTextView.setTextColor(activeColor);
        }

    }

    @Override
    protected void onDestroy() {
        // Cancels the running info lookup so it cannot report into a destroyed screen.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Drops the pending item and the service reference; unbinding already happened in onStop.
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are rechecked on return: an EXPANDED status from the manager means
        // a newer expansion to reload, SAVED means the file is reloaded if it is at most a day
        // old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio523700_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 × 3600 × 1000 = 86,400,000 ms, one day.
                long maximumAge = 24 * 3600 * 1000;
                loadPlaylist(maximumAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Saves the dialog and lookup state so onCreate can rebuild it after recreation.
        super.onSaveInstanceState(state);

        // Persist pending track info request
        if (pendingItem != null) {
            // Stored only when a lookup is pending; onCreate reads its presence as "a lookup was
            // running".
            state.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        // Persist track info state
        state.putString(LAST_BAD_HTML, lastBadHtml);
        state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is shown; otherwise
        // the last stored value is kept in the field.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(TRACK_INFO_TITLE, trackTitle);
        state.putString(TRACK_INFO_ALBUM, trackAlbum);
        state.putString(TRACK_INFO_ARTIST, trackArtist);
        state.putString(TRACK_INFO_YEAR, trackYear);
        state.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION, trackDescription);

        // Persist status text
        state.putBoolean(START_PROGRESS_ACTION, startProgressOnReady);
        state.putBoolean(REFRESH_ACTION, needRefreshAction);
        state.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        state.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is written to file on every stop unless a save is already under way.
        if (playlistExpandable && !Audio523700_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        // The sync task holds the activity and touches the services, so it is cancelled before
        // they are unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding still waiting for its connection is released too.
        if (serviceBound || serviceBinding) {
            // Clearing both flags lets the next onStart bind afresh.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onStart always binds it, connected yet or not
        unbindService(cacheConnection);
        // The connection callback does not run on unbind, so the flag is cleared here by hand.
        cacheBound = false;

        // Receivers are unregistered and nulled so onStart registers new ones without doubling up.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the views forces fresh lookups after restart; with seekBar null the progress
        // loop stops at its next tick.
        trackTitleView = null;
        seekBar = null;

        // Remove the refresh animation
        stopRefreshAnimation();
        // The blinking restarts when the service connects again in onStart.
        stopTimeBlink();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get user's streaming preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart before connection does not bind again.
            serviceBinding = true;
            // Player type 0 is sent in the bind intent.
            Intent intent = new Intent(SERVICE_PREFIX + "action.START", null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE_EXTRA, 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service binds whenever it is not yet connected.
        if (!cacheBound) {
            bindService(new Intent(CACHE_SERVICE_PREFIX + "action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up for broadcasts
        if (audioReceiver == null) {
            // Filter for the playback service's state, now-playing text, position, track and error
            // broadcasts.
            IntentFilter filter = new IntentFilter(STATE_CHANGED_BROADCAST);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED_BROADCAST);
            filter.addAction(POSITION_CHANGED_BROADCAST);
            filter.addAction(TRACK_CHANGED_BROADCAST);
            filter.addAction(ERROR_BROADCAST);
            // An intent with no category still matches this filter; one that carries any other
            // category does not.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Filter for the set-sound service's success and error actions.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
            filter.addAction(RINGTONE_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Filter for the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_BROADCAST);
            filter.addAction(PLAYLIST_NOT_LOADED_BROADCAST);
            filter.addAction(PLAYLIST_SAVED_BROADCAST);
            filter.addAction(PLAYLIST_EXPANDED_BROADCAST);
            filter.addAction(PLAYLIST_ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update UI from current service state
        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves scroll position and playback state each time the screen leaves the front.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // save tracklist position
        savePlaylistState();

        retaining = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is forced into the toolbar with the share icon.
        if(shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists; when startRefreshAnimation asked
        // earlier without a menu, the deferred spinner starts here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                startRefreshAnimation();
            }
        } else {
            // Clearing refreshItem makes later startRefreshAnimation calls defer rather than touch
            // a removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the saved shuffle mode, so the menu reflects
        // preferences, not the service.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu childMenu = shuffleModeItem.getSubMenu();
            if (childMenu != null) {
                Playlist.ShuffleMode curShuffleMode = getSavedShuffleMode();
                int id = (curShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem childItem = childMenu.findItem(id);
                if (childItem != null) {
                    childItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu childMenu = repeatModeItem.getSubMenu();
            if (childMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Repeat defaults to the off entry; ONE_TRACK and ALL_TRACKS pick their own
                // entries.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem childItem = childMenu.findItem(id);
                if (childItem != null) {
                    childItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled below go to the base class.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String extraText = "";
                // With a service track, the text is the service's now-playing text inside the
                // listening-to string, followed by the item URL when showsUrl allows, e.g. title
                // text plus " " plus the URL.
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    // An empty or "no track" text adds nothing, leaving room for the fallback
                    // below.
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        extraText = getString(R.string.listening_to, titleText);
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.showsUrl()) {
                        if (extraText.length() > 0) {
                            extraText += " ";
                        }
                        extraText += currentAudioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the current row of the local list supplies the
                    // text.
                    extraText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Nothing found at all: the listening-to string is filled with the app name
                // instead.
                if (extraText.length() == 0) {
                    String appName = AppAppearance.getAppName(this, themeIndex);
                    extraText = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);
                startActivity(shareIntent);
                handled = true;
                break;
            // Saves position first, then asks the manager to expand the list again; the result
            // arrives as PLAYLIST_EXPANDED.
            case R.id.refresh:  // menu item not always present
                savePlaylistState();					// remember current position
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // This entry only ever shows the no-current-track toast.
            case R.id.goto_current_track:   // menu item not always present
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The shuffle items leave handled false, so the base class also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu require a list; without one the item falls through
                // to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int dialog) {
        // Managed dialogs: each id is created once and reused, and onPrepareDialog fills it before
        // every showing.
        Dialog resultDialog = null;

        switch (dialog) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                resultDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing by OK or cancel clears the flag so the saved state no
                                // longer asks for the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_LOADING_DIALOG:
                // Indeterminate loading dialog; cancelling it stops the lookup.
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Removing the dialog, not just dismissing it, discards it so the next
                        // request builds and prepares a fresh one.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_LOADING_DIALOG);
                        }
                    }
                });
                resultDialog = pDialog;
                break;
            default:
                resultDialog = super.onCreateDialog(dialog);
                break;
        }

        return resultDialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the track fields; each optional section's heading, divider
        // and text are shown only when its field is non-empty.
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or missing title shows the no-title string instead.
                        tv.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Scroll to saved position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog's views are laid out;
                                // scrolling earlier could meet an empty scroll range.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case TRACK_LOADING_DIALOG:
                // Starting the loading dialog is what triggers the lookup, chosen by the item's
                // kind: live stream, bundled asset or file.
                if (pendingItem != null) {
                    final AudioItem audioItem = pendingItem;

                    // Live streams whose URL is not the last bad one get a stream-info lookup; the
                    // last bad URL skips straight to the dialog without stream data.
                    if (audioItem.source.isLive()) {
                        if (isNewHtml(audioItem.url)) {
                            pendingItem = audioItem;
                            TrackInfoResultListener listener = new TrackInfoResultListener(this, audioItem);
                            LiveStreamInfoTask liveTask = new LiveStreamInfoTask(listener);
                            loadTask = liveTask;
                            liveTask.execute(new String[]{audioItem.url});
                        } else {    // show info without stream data
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        // Non-live items are read for their details through TrackDetailsCallback.
                        pendingItem = audioItem;

                        TrackDetailsCallback listener = new TrackDetailsCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            loadTask = assetTask;
                            try {
                                // Asset path: the list folder is prefixed when set, e.g. folder
                                // "music" and URL "a.mp3" give "music/a.mp3".
                                String itemPath = audioItem.url;
                                String folderPath = playlist.folder;
                                if (folderPath != null && !"".equals(folderPath)) {
                                    itemPath = folderPath + "/" + itemPath;
                                }
                                // openFd opens the asset as a file descriptor for the task to
                                // read.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(itemPath)});
                            } catch (IOException e) {
                                // openFd throws for a missing asset and for one stored compressed;
                                // the lookup is dropped and a fallback runnable shows what is
                                // known.
                                e.printStackTrace();
                                loadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallback(this, audioItem));
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            loadTask = fileTask;
                            fileTask.execute(new String[]{audioItem.url});
                        }
                    }
                } else {
                    // Don't show loading dialog if no pending item: the info was lost, which a toast says
                    if (handler != null) {
                        // Posted rather than run inline, so the error is shown after
                        // onPrepareDialog returns.
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    //
    // Private methods
    //

    private static String getAnalyticsEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws, and the
     * callers here only pass the three types.
     */
    private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

    private void loadPlaylist(long maxAgeMillisec) {
        // Asks the manager to load the list from its JSON file, accepting it only when no older
        // than maxAgeMillisec.
        Intent intent = new Intent(PLAYLIST_MANAGER_PREFIX + "action.LOAD", null, this, Audio523700_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillisec);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER_PREFIX + "action.EXPAND", null, getApplicationContext(), Audio523700_PlaylistManager.class);
        // An empty list with this screen's path, id and saved modes is placed in the manager's
        // shared slot first, so the manager expands into it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();
        Audio523700_PlaylistManager.setCurrentPlaylist(builder.build());
        // Resource ids let the manager read the same arrays onCreate uses for fixed lists.
        intent.putExtra(PLAYLIST_MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio523700_track_files);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio523700_track_titles);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio523700_track_descriptions);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio523700_track_types);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        // The manager saves the list after expanding, so a later load can find it.
        intent.putExtra(PLAYLIST_MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Spinner runs until PlaylistManagerReceiver sees EXPANDED or an expanding error.
        startRefreshAnimation();
    }

    private void savePlaylistToFile() {
        // The list goes to the manager through its shared current-playlist slot, which must be set
        // before the SAVE intent is handled.
        Intent intent = new Intent(PLAYLIST_MANAGER_PREFIX + "action.SAVE", null, this, Audio523700_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        Audio523700_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // First fully visible row; -1 (no such row) is stored as 0 so refreshList scrolls to
            // the top.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_PLAYLIST_INDEX, firstVisibleIndex);
                    if (playlist != null) {
                        // Playback state name and current index are stored alongside the scroll
                        // position.
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the screen
                    // stops.
                    editor.commit();
                }
            }
        }
    }

    private void refreshList() {
        if (recycler == null) {
            return;
        }

        // The adapter is created once with this activity as its three listeners; later calls only
        // swap in the new list.
        if (recycler.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio523700);
			recycler.setAdapter(adapter);
        } else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
        }

        // Rows show cache state, so every list change syncs the cache entries.
        startCacheSync();

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls back to the row saved by savePlaylistState, 0 if none.
            int listIndex = preferences.getInt(PREF_PLAYLIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Optionally start playing a track
        if (playlist != null && audioService != null) {
            // An autoplay request starts a track only when the service is stopped, or paused on
            // another list; playback of this list is never restarted. The request is used up
            // either way.
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
				boolean isPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrack(0);
				}
            } else {
            	// No autoplay request: nothing left to clear.
            	return;
			}
			// autoPlayFirst is cleared after its one attempt, whether or not a track started.
			autoPlayFirst = false;
        }
    }

    /**
     * Brings the cache entries of the list in line with the files and the player, in the
     * background; a sync still running is cancelled first.
     */
    private void startCacheSync() {
        // Needs the connected cache service; until then nothing runs and the connection callback
        // starts the sync.
        if (cacheService != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // A named preferences file, not getPreferences, so the shuffle and repeat modes are shared
        // with any other code opening the same name.
        return getSharedPreferences(ACTION_PREFIX + "AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            // Defaults to SEQUENTIAL when nothing is stored; a stored name that is not a
            // ShuffleMode constant makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Only reached when the preferences object is null: the list's mode, then the service's,
        // then SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL and unknown modes show the plain shuffle icon in the inactive tint; SHUFFLE
        // keeps the current drawable and only tints it active.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK swaps to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
            // drawable, told apart only by tint.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles this activity's list, and the service's list only when hasSameOrder does not report
     * it as the same. Because onServiceConnected can make both fields refer to one object, a
     * single list is never shuffled twice. The choice is saved in the shared player preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local list the service's list is always shuffled.
                boolean shuffleService = (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true);
                if (shuffleService) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The icon and the saved preference follow the requested mode even when neither list
        // exists.
        updateShuffleIcon(mode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service takes the mode through its setter, the local list through its field; the
        // service and local lists may be one object after onServiceConnected.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                // commit saves synchronously, so getSavedRepeatMode reads the new value at once.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text; later messages reuse it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service holds a list matching this one, whether or not it is actually
        // playing.
        boolean isPlaying = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
        return isPlaying;
    }

    // Brings the service's playlist in line with a newly loaded playlist
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // When the service list is not the activity's list and does not match the new one, it is
        // left untouched. Otherwise the new list's current index is aligned with the track the
        // service is on, and the new list is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item equals the service's current
                    // item; otherwise the current item is searched for in the new list, first as
                    // an item, then by URL.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service is playing X, and X sits at row 5 of the new
                            // list; indexOf gives 5, and the new list's cursor moves there.
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one past the new list's end, leaves the new list's cursor
                    // as it was.
                    if (newPlaylist.hasIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state so rows show it correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no list; the retry count starts over with the new
            // list.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // False when the cache service is not connected or the name is null or empty; otherwise
        // the cache path is checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
    }

    private void updatePlaybackUi() {
        // Looked up anew each time, as onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Live controls only when the service holds this list; otherwise everything resets to
            // the no-track state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Max is the track duration in milliseconds, matching the millisecond
                    // positions below.
                    seekBar.setMax(audioService.getDuration());		// millisecs

                    // The service text replaces the title only when no title view is cached yet,
                    // no status exists, or the status is "no track".
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();	// get track position in millisecs
                    String posString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        posString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        posString = "0:00";
                    }
                    setCurrentTimeText(posString);

                    // -1 duration shows "0:00".
                    int trackLength = audioService.getDuration();
                    String timeString = (trackLength != -1) ? TimeFormatter.format(trackLength) : "0:00";
                    setTotalTimeText(timeString);

                    if (audioService.isPlaying()) {
                        // Removing before posting keeps a single update loop when this method runs
                        // repeatedly.
                        seekBar.removeCallbacks(progressUpdater);		// one update loop at a time
                        seekBar.postDelayed(progressUpdater, 1000);		// update in 1 second
                    }
                } else {
                    seekBar.setProgress(0);		// in millisecs
                }

                // A fresh listener on each call; drags seek the service only while it holds this
                // list, though the time text follows the thumb regardless.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // Only allow seeking when it's playing the current playlist
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);		// seek to millisecs
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // no-op
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // no-op
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);
                // Play or pause button visibility follows the service.
                updatePlayPauseButtons(audioService.isPlaying());	// in case it stopped
            } else {
                // Disabled state: zero times, no-track title, blinking stopped and rows redrawn to
                // drop any playing mark.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);		// in millisecs

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service holds this list; in every other case play
        // shows.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A null telephony service counts as having a phone; only PHONE_TYPE_NONE counts as none.
        boolean hasService = (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasService;
    }

    private void setAsSound(int trackIndex, int soundType) {
		// Needs mounted external storage; the toast names the sound type being set.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = playlist.hasIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (audioItem != null) {
				// Live streams cannot become a system sound.
				if (audioItem.source.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
				} else {
					// Notification and alarm sounds work on any device; a ringtone needs a phone
					// service.
					if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(SOUND_ITEM_EXTRA, audioItem);
						// The folder goes with the item so the service can find a bundled asset.
						intent.putExtra(SOUND_FOLDER_EXTRA, playlist.folder);
						intent.putExtra(SOUND_TYPE_EXTRA, soundType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

    private void startRefreshAnimation() {
        // Without the menu item the start is deferred: startProgressOnReady stays true until
        // onCreateOptionsMenu runs.
        boolean deferStart = (refreshItem == null);
        if (!deferStart) {
            MenuItemCompat.expandActionView(refreshItem);
        }
        startProgressOnReady = deferStart;
    }

    private void stopRefreshAnimation() {
        // Clears the deferred flag too, so a later menu build does not start the spinner again.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressOnReady = false;
    }

    private void setTotalTimeText(String text) {
        // Looked up once and cached; onStop does not clear this one.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // Recorded before the view lookup, so the text survives in the saved state even without a
        // view.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopTimeBlink() {
        if (timeBlinker != null) {
            // Without a found view the blinker keeps running; with one it stops and the view stays
            // visible.
            if (currentTimeView != null) {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // Moves the list cursor before the adapter is asked, so the row shows as current.
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter; with no adapter or item, nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            // Set the playlist to make sure it's not null (necessary for notification),
            // and to make sure it didn't change (e.g. sort order)
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);

            // Play intent with the track index; used both to start the service and, when needed,
            // to bind to it.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio523700.this, audioService.getClass());
            intent.putExtra(TRACK_INDEX_EXTRA, trackIndex);
            startService(intent);

            // Clearing the title view lets updatePlaybackUi write the new now-playing text.
            trackTitleView = null;
            // When not yet bound, a bind is started and the UI refreshes on connect; otherwise it
            // refreshes now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
				updatePlaybackUi();
			}
        }
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clears the lookup first, as the result has arrived.
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            // May be called from a lookup task; the handler belongs to the thread that created the
            // activity, so the dialog work runs there.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The loading dialog is discarded before the info dialog opens.
                    removeDialog(TRACK_LOADING_DIALOG);
                    // Show dialog with track info
                    String shoutcast = "";
                    // Stream data is shown when info is neither null nor the StreamInfo.empty()
                    // value.
                    if (info != null && info != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With a song title the dialog title is the item title, two line
                        // separators, then the song title; otherwise just the item title.
                        trackTitle = (info.getSongTitle().length() > 0) ?
                            item.title + newLine + newLine + info.getSongTitle() : item.title;

                        // Builds the stream statistics text: status, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        StringBuilder builder = new StringBuilder();
                        // A nonzero status reads as online.
                        builder.append(getString((info.status != 0) ?
                            R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_bitrate, info.bitrate));

                        shoutcast = builder.toString();
                    } else {
                        trackTitle = item.title;
                    }
                    // Artist, album and year are cleared, so earlier tracks' values never show;
                    // only the description carries over from the item.
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // Every new dialog opens scrolled to the top.
                    trackInfoScrollY = 0;

                    // The flag lets the dialog be rebuilt after recreation.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * The first step of the track info helpers: the lookup is over, so saved state does not
     * restart it (as at the start of showTrackInfo).
     */
    void clearTrackInfo() {
        loadTask = null;
        pendingItem = null;
    }

    /**
     * Runs once the helpers have set the texts: they are shown from the top, as showTrackInfo
     * does.
     */
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /**
     * The info view is reused for the next track; onPrepareDialog restores the scroll only when
     * there is a description, so the view is set back to its top here.
     */
    void resetTrackInfoState() {
        // Scrolls back to the top only when the dialog view exists.
        if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds the share text: title plus album, artist and year in brackets where present, then
        // the URL if showsUrl allows; with no title, the URL alone. The result is wrapped in the
        // listening-to string.
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)";
                // with only an artist it gives "Song (artist)".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlaying = title;

                if (audioItem.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.url;
                }
            } else {
                // A title-less item with no URL leaves nowPlaying empty.
                String streamUrl = audioItem.url;
                if (streamUrl != null && streamUrl.length() > 0) {
                    // Use the stream's URL when it doesn't have any metadata
                    nowPlaying = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private boolean isNewHtml(String html) {
        // A null URL is never new; otherwise it is new unless it equals lastBadHtml.
        boolean isNew = (html != null && !html.equals(lastBadHtml));
        return isNew;
    }

    private boolean canWriteSettings() {
        // Write-settings access is a runtime grant only from API 23; earlier versions always allow
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Saves the request first so onActivityResult can continue after the settings screen.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        // Cancel or any other button drops the request; OK opens the system screen for this
        // package.
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Ask to allow modifying system settings
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.fenvania.bestpopularsongs_fenvania"));
                        // The result returns to onActivityResult under WRITE_SETTINGS_REQUEST.
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        // Dismissing the dialog counts as a refusal.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        // Confirmation dialog explaining the write-settings request.
        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
    }

    private void requestPermissionThenSet(int requestCode, final int trackIndex) {
        // Saved so onRequestPermissionsResult knows the track and sound type when the answer
        // arrives.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        // With storage permission already granted, the sound is set at once; otherwise the user is
        // asked, with an explanation first when the platform advises one.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog path asks with the saved code, which equals
                                // requestCode here.
                                ActivityCompat.requestPermissions(Audio523700.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Granted path: request codes 1, 2 and 3 map to ringtone, notification and alarm, then
            // the pending pair is cleared.
            switch (requestCode) {
                case SET_RINGTONE_PERMISSIONS_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_PERMISSIONS_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_PERMISSIONS_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, told apart by the which value.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    //
    // Nested classes
    //

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts matter only while the service holds this list; everything else is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isPlaying = isPlayingCurrentPlaylist();
            if (!isPlaying) {
                return;
            }

            if (STATE_CHANGED_BROADCAST.equals(action)) {
                String stateString = intent.getStringExtra(STATE_EXTRA);
                intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);

                // valueOf throws on a missing or unknown state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);

                switch (playbackState) {
                    // Preparing: shows the new title and the pause button straight away, stops
                    // blinking and zeroes the position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: zeroes the position, shows play and clears the title unless it
                    // already says "no track".
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: a full UI refresh also restarts the one-second progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused: play button back and the time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                }
                // Rows are redrawn after any state change so the playing mark follows.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (POSITION_CHANGED_BROADCAST.equals(action)) {
                // Position updates are dropped while the seek bar is unset.
                if (seekBar != null) {
                    int position = intent.getIntExtra(SEEK_POSITION_EXTRA, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if (NOW_PLAYING_TEXT_CHANGED_BROADCAST.equals(action)) {
                // An empty text becomes "no track"; a text arriving after the service stopped
                // clears the title, unless it already reads "no track".
                String titleText = intent.getStringExtra(NOW_PLAYING_TEXT_EXTRA);
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // Audio service can stop itself
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }
                }
                setTrackTitle(titleText);
            } else if (TRACK_CHANGED_BROADCAST.equals(action)) {
            } else if (ERROR_BROADCAST.equals(action)) {
                // Errors replace the title with the message; a missing message changes nothing.
                String messageText = intent.getStringExtra(ERROR_MESSAGE_EXTRA);
                if (messageText != null) {
                    setTrackTitle(messageText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!RINGTONE_SET_ACTION.equals(action)) {
				RINGTONE_ERROR_ACTION.equals(action);
			}
		}
	}

    /**
     * Swaps in lists from the playlist manager: on load or expansion the list is adopted with the
     * saved modes and merged with the service's list; on not-loaded it triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED_BROADCAST.equals(action)) {
                // Decided before the list is replaced: hand over only when the service has no list
                // or its list matches the old one.
                boolean handToService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The loaded list comes through the manager's shared slot, not the intent.
                Playlist loadedPlaylist = Audio523700_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The saved modes overwrite whatever the loaded list carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);

                    // Redraws rows and runs any pending autoplay with the new list.
                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Writes the loaded list straight back to file.
                    savePlaylistToFile();

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Refresh plus blink restart mirror onServiceConnected for a paused track of
                    // this list.
                    updatePlaybackUi();
                    boolean isPlaying = isPlayingCurrentPlaylist();
                    if (audioService != null && isPlaying && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_BROADCAST.equals(action)) {
                // No usable saved list: the list is rebuilt by expansion instead.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_BROADCAST.equals(action)) {
                // Same as the load branch, without the file save or blink restart; the spinner
                // stops even if no list came back.
                boolean handToService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio523700_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (PLAYLIST_SAVED_BROADCAST.equals(action)) {
            } else if (PLAYLIST_ERROR_BROADCAST.equals(action)) {
				// Only ERROR_EXPANDING acts, by stopping the spinner; a status name that is not a
				// PlaylistStatus makes valueOf throw.
				String errorStatus = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA + "STATUS");
				if (errorStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
        }
    }

    /**
     * Raw AsyncTask that reconciles cache entries with files on disk and the player's state. The
     * activity must be set before execute, and its fields are read from the background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio523700 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Returns whether any cache entry changed. With a service present it also marks the
         * current track's playing, streaming or paused state and stops stale playing marks.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean listChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // When keepCached is off, no file counts as present: pinned entries lose their pin
                // and DOWNLOADED entries fall back to NONE.
                boolean fullCaching = ConnectionSettings.keepCached();

                boolean autoQueue = ConnectionSettings.autoQueue();
                if (activity.audioService != null) {
                    // True when the service holds this list; otherwise the empty item is used as
                    // current track, so no row counts as current.
                    final boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());		// the current playlist
                    AudioItem currentTrack = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The loop checks for cancellation on each track so a cancelled sync stops
                    // early.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.url;

                        // Decides below whether this row's cache entry should show playing or
                        // streaming.
                        boolean isCurrentTrack = audioItem.matches(currentTrack);

                        // Update all cache entries
                        if (activity.cacheService.hasItem(uri)) {
                            // Entries not in the cache are skipped by this block; only the
                            // current-track step below can still mark them.
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // Update this cache entry if corresponding file is gone
                            if (cacheItem.pinned) {
                                // A pinned entry is unpinned when its file cannot be found.
                                boolean fileExists = fullCaching && activity.isCachedFilePresent(cacheItem.fileName);
                                if (!fileExists) {
                                    activity.cacheService.setPinned(uri, false);
                                    listChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An unpinned DOWNLOADED entry is pinned when its file is found,
                                // otherwise reset to NONE.
                                boolean fileExists = fullCaching && activity.isCachedFilePresent(cacheItem.fileName);
                                if (fileExists) {
                                    activity.cacheService.setPinned(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // Queued downloads are requeued only when ConnectionSettings.autoQueue
                            // allows it, and never for non-downloadable items or live streams.
                            if (autoQueue && status == CacheItem.CacheState.QUEUED) {
                                // Downloadable, non-live items only.
                                if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                    // Queue the download again
                                    activity.cacheService.queueDownload(audioItem.url);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                // Change status from "Playing" or "Streaming" if not playing this URI
                                if (!isPlaying || !isCurrentTrack) {
                                    // A playing or streaming mark on any row other than the
                                    // service's current track becomes STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                        }

                        if (isPlaying && isCurrentTrack) {
                            // Mark the current track with the player's state
                            if (activity.audioService.isPlaying()) {
                                // Streaming and local playback get different states.
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                // Neither playing nor paused: nothing is written and the change
                                // flag stays as it was.
                                continue;
                            }
                            listChanged = true;
                        }
                    }
                } else {
                    // Without a service only the pin and file checks run; playback marks are left
                    // alone.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.url;

                        // Update all cache entries
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // Update this cache entry if corresponding file is gone
                            if (cacheItem.pinned) {
                                boolean pin = fullCaching && activity.isCachedFilePresent(cacheItem.fileName);
                                if (!pin) {
                                    activity.cacheService.setPinned(uri, false);
                                    listChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean pin = fullCaching && activity.isCachedFilePresent(cacheItem.fileName);
                                if (pin) {
                                    activity.cacheService.setPinned(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            // Boxed for the untyped AsyncTask result.
            return new Boolean(listChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the rows only when something changed, the task was not cancelled and the
            // list view still exists.
            boolean listChanged = ((Boolean) result).booleanValue();
            if (!isCancelled() && listChanged && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
