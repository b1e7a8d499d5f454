/*
 * Runs an Android audio screen that lists a playlist, plays it through a bound AudioService and
 * keeps per-track download marks in step with a bound AudioCacheService. onCreate either builds
 * the playlist straight from resource arrays or asks Audio523706_PlaylistManager to load or expand
 * it. The manager's local broadcasts then hand the finished list back through
 * PlaylistManagerReceiver. onStart binds both services and registers three local broadcast
 * receivers, and onStop unbinds and unregisters them, so the service fields are often null and
 * every use checks them. Playback commands reach the service as startService intents, and its
 * state, position and title broadcasts drive the seek bar, time labels, play/pause buttons and
 * list rows. Shuffle and repeat modes persist in one named SharedPreferences file, and the list
 * scroll position in the activity's own preferences.
 */
package com.fenvania.bestpopularsongs_fenvania;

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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the player buttons and its own row-click and
 * context-menu listener for the PlaylistAdapter, so refreshTrackList passes this instance to the
 * adapter for those roles.
 */
public class Audio523706 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean loggingEnabled = true;
	/** getEventKey()
	 * @return the event key for this activity type
	 */
	private static String getEventKey() {
		// The key is built in steps: "Audio" is lowercased to "audio" and then gets the suffix, so
		// the method always returns "audio_event".
		String eventKey = "Audio";
		eventKey = eventKey.toLowerCase();
		eventKey = eventKey + "_event";
		return eventKey;
	}

	/**
	 * One helper is shared by every instance of this activity; isParentReachable asks it whether
	 * the "material" parent can be reached.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * onStart creates and registers each receiver only while its field is null, and onStop
	 * unregisters it and nulls the field, so at most one of each is registered at any time.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Obtained in onCreate, before onStart registers and unregisters the receivers through it.
	 */
	private LocalBroadcastManager localBroadcast;

	/**
	 * Holds the last text passed to setTrackTitle, including status strings such as the no_track
	 * text. Several paths compare it with no_track to decide whether the title may be overwritten
	 * or blanked, and it survives recreation under the StatusText key.
	 */
	private String statusText;
	/**
	 * setTrackTitle looks this up lazily. playTrackAt and onStop null it, which makes the next
	 * refreshPlayerUi take the title from the service again instead of keeping the old text.
	 */
	private TextView trackTitleView;

	private boolean alarmEnabled = true;
	/**
	 * AudioService: handles process of actually playing the audio
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connects and nulled in onStop. While it is null, the context-menu
	 * download and delete actions fall back to startService intents, and CacheSyncTask does
	 * nothing.
	 */
	private AudioCacheService cacheService;
	/**
	 * serviceBound turns true only in onServiceConnected. bindRequested marks a bindService call
	 * already made, so onStart and playTrackAt don't bind twice, and onStop unbinds even when the
	 * connection never arrived.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;

	private AudioCacheController cacheBinding;

	/**
	 * The list shown on this screen. It is replaced by the manager's list on load or expand, and
	 * by the service's own list object when the two match, so the activity and the service then
	 * work on one instance.
	 */
	private Playlist playlist;

	/**
	 * autoPlayFirst asks for track 0 to start and autoPlayTrackIndex asks for a given track, with
	 * -1 meaning none. The index comes from the launch intent's AutoPlayTrack extra, and both are
	 * cleared once refreshTrackList or the service connection acts on them.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrackIndex = -1;
	private boolean retainingConfig;

	private int initialRotationValue = -1;
	protected RecyclerView trackList;
	protected LinearLayoutManager listLayoutManager;

	/**
	 * The refresh menu item, which exists only while refreshActionNeeded holds. It is null
	 * otherwise, and spinner requests made meanwhile are kept in refreshSpinnerPending until the
	 * menu is built.
	 */
	private MenuItem refreshItem;

	/**
	 * Together with alarmEnabled and shareEnabled, these flags decide both which context-menu
	 * entries are offered and whether onContextItemSelected acts on them.
	 */
	private boolean notificationEnabled = true;
	private boolean ringtoneEnabled = true;
	/**
	 * True when the resource arrays describe a list that the manager must expand. onRestart uses
	 * it to decide whether to reload or re-expand, and onStop to decide whether to save.
	 */
	private boolean playlistExpandable;
	/**
	 * refreshSpinnerPending remembers a spinner request made before the refresh item existed.
	 * refreshActionNeeded keeps the refresh item in the menu at all. Both are saved and restored
	 * across recreation.
	 */
	private boolean refreshSpinnerPending;
	private boolean refreshActionNeeded;

	private boolean shareEnabled = true;
	/**
	 * When true the share item is pinned to the toolbar with its icon; when false it is removed
	 * from the menu.
	 */
	private boolean shareVisible = true;
    /**
     * State of the track info dialog. showingTrackInfo is true while dialog 2 is meant to be up,
     * and onPrepareDialog lays out the trackInfo strings; all of them are saved in
     * onSaveInstanceState and restored in onCreate.
     */
    boolean showingTrackInfo;
    String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
    String trackInfoTitle;
    String trackInfoShoutcast;
	/**
	 * Vertical scroll offset of the description in dialog 2. It is read from the view in
	 * onSaveInstanceState and applied through a posted scrollTo when the dialog is prepared again.
	 */
	int trackInfoScrollY;
	/**
	 * The track whose info dialog 3 is fetching. If it is non-null on restore, onCreate treats
	 * track info as showing and loads the playlist with a max age of 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The background lookup started by onPrepareDialog for dialog 3. It is cancelled when that
	 * dialog is cancelled or the activity is destroyed, and cleared by clearTrackInfo and
	 * showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Inflated when dialog 2 is created. onPrepareDialog fills its sections and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Address of a live stream that isNewHtml treats as already tried. For it, onPrepareDialog
	 * shows empty stream info instead of starting another lookup. It is saved and restored under
	 * the LastBad7Html key.
	 */
	volatile String lastBadHtml;

	/**
	 * Looked up lazily by setCurrentTime. The blink timer toggles its visibility while playback is
	 * paused.
	 */
	private TextView currentTimeView;

	private TextView totalTimeView;

	/**
	 * refreshPlayerUi fetches it again on each call, and onStop nulls it. progressUpdater and the
	 * POSITION_CHANGED branch skip their updates while it is null.
	 */
	private SeekBar seekBar;
    /**
     * The visibility the next blink tick gives the current-time label: true shows it, false hides
     * it.
     */
    private boolean titleBlinkOn = false;
    /**
     * A Handler created with the activity, on the thread that creates it. Dialog work is posted to
     * it so it runs after the current dialog callback has returned.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Stays -1 until onCreate fills it from AppAppearance. It is passed to getAppName for the
     * fallback share text.
     */
    int defaultAccent = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The sound request that waits for a permission answer: type 1 is ringtone, 2 notification and
	 * 3 alarm, plus the track index. -1 in both fields means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing another toast.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Icon tints, used until applyThemeColors sets them from the toolbar theme or from an accent.
	 */
	private int activeIconColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;
    /**
     * The most recent cache sync. syncCacheStates cancels it before starting another, and onStop
     * cancels and drops it.
     */
    private Audio523706.CacheSyncTask cacheSyncTask;

    @Override
	public void onItemClick(int position) {
		// Negative positions are dropped here, before they can reach playTrackAt and the
		// playlist's setCurrentIndex.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventKey();
		getActivityTitleForAnalytics();
	} // onItemClick()

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int index) {
		AudioItem item = null;
		// Entries are added only for an index the playlist holds. A null item still gets the sound
		// and share entries under a generic header, but no track info entry, because that entry
		// needs the item's title.
		if (playlist != null && playlist.hasIndex(index)) {
			item = playlist.getItem(index);
			if (item != null) {
				String trackTitle = item.title;
				contextMenu.setHeaderTitle(trackTitle);
				contextMenu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both ringtoneEnabled and a phone. The notification, alarm
			// and share entries each need only their own flag.
			boolean hasPhone = this.isPhoneAvailable();
			if (ringtoneEnabled && hasPhone) {
				String ringtoneContextMenuString = getString(R.string.audio_context_menu_ringtone);
				contextMenu.add(1, index, 0, ringtoneContextMenuString);
			}
			if (notificationEnabled) {
				String notificationSoundContextMenuString = getString(R.string.audio_context_menu_notification_sound);
				contextMenu.add(2, index, 0, notificationSoundContextMenuString);
			}
			if (alarmEnabled) {
				String alarmSoundContextMenuString = getString(R.string.audio_context_menu_alarm_sound);
				contextMenu.add(3, index, 0, alarmSoundContextMenuString);
			}
			if (shareEnabled) {
				String shareContextMenuString = getString(R.string.audio_context_menu_share);
				contextMenu.add(4, index, 0, shareContextMenuString);
			}
		}
	} // onCreateContextMenu()

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio523706_activity_title);
	} // getActivityTitleForAnalytics()

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	} // getActivityTypeForAnalytics()

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	} // getHandleCustomWindowColor()

	@Override
	public String[] getParentClassNamesArray() {
        String classNames[] = this.getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	} // getParentClassNamesArray()

	@Override
	protected boolean isDetailActivity() {
		return false;
	} // isDetailActivity()

	@Override
	protected boolean isParentReachable() {
		return (navigationHelper.isReachable(this, "material"));
	} // isParentReachable()

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	} // isToolbarEnabled()

	/**
	 * Tints the player controls. An accent of -1 takes the active colour from the toolbar theme's
	 * text colour when that theme attribute resolves; any other value is used as given. The
	 * inactive colour for the shuffle and repeat indicators is the active colour blended with the
	 * toolbar theme.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int toolbarThemeAttr = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				activeIconColor = ThemeAttrs.getTextColor(ThemeAttrs.resolveTheme(this, toolbarThemeAttr));
			}
		}
		else {
			activeIconColor = accentColor;
		}
		// This starts equal to the active colour, so when no toolbar theme resolves, shuffle and
		// repeat are tinted like the other controls.
		inactiveIconColor = activeIconColor;
		int toolbarThemeAttr = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
			inactiveIconColor = ThemeAttrs.blendColor(
					ThemeAttrs.resolveTheme(this, toolbarThemeAttr), activeIconColor);
		}

		// Each control is optional, because the music controls stub may not have inflated, so
		// every lookup is null-checked before tinting.
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeIconColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeIconColor);
		}

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
            prevIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeIconColor);
		}
	} // applyThemeColors()

	/**
	 * Records the request, then either asks for storage permission or acts at once. Without the
	 * permission, a confirm dialog comes first when a rationale is due; otherwise the system
	 * prompt opens with type as the request code, and onRequestPermissionsResult finishes the
	 * work. With the permission granted, the sound is set now and the pending values are cleared.
	 */
	private void requestSoundPermission(int type, int position) {
		// These are kept in fields because the answer arrives in a later callback, not on this
		// call stack.
		pendingPermissionType = type;
		pendingTrackIndex = position;
		int writeExternalPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (writeExternalPermission != PackageManager.PERMISSION_GRANTED) {
			boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShow) {
				String fileSavePermissionRequestMessage = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored type is used as the request code, so
								// onRequestPermissionsResult can tell ringtone 1, notification 2
								// and alarm 3 apart.
								ActivityCompat.requestPermissions(Audio523706.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							// Cancel, any other button, or dismissing the dialog drops the pending
							// request.
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						} // switch (which)
					} // onClick()
				};
				DialogInterface.OnCancelListener cancelListener = new
						DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							} // onCancel()
						};   // DialogInterface.OnCancelListener cancelListener
				showConfirmDialog(fileSavePermissionRequestMessage, confirmListener,
						cancelListener);
				return;
			} // shouldShow
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
				return;
			}
		} // writeExternalPermission
		// Menu type 3 (alarm) becomes sound type 4, the value that setAsSound and getSoundTypeName
		// expect; types 1 and 2 pass through unchanged. For example, an alarm request for track 5
		// runs setAsSound(5, 4).
		switch (type) {
			case 1:
				setAsSound(position, 1);
				break;
			case 2:
				setAsSound(position, 2);
				break;
			case 3:
				setAsSound(position, 4);
				break;
		} // switch (type)
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	} // requestSoundPermission()

	/** requestWriteSettingsPermission()
	 * asks the user to allow changing system settings; the answer
	 * comes back in onActivityResult() with request code 50
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		// Stored so that onActivityResult can resume with requestSoundPermission when the user
		// returns from the settings page.
		pendingPermissionType = type;
		pendingTrackIndex = position;
		String writeSettingsPermissionRequestMessage = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// The package URI names this application, so the settings page opens on
						// its own entry.
						Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						settingsIntent.setData(Uri.parse("package:com.fenvania.bestpopularsongs_fenvania"));
						startActivityForResult(settingsIntent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				} // switch (which)
			} // onClick()
		};
		DialogInterface.OnCancelListener cancelListener = new
				DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					} // onCancel()
				};
		showConfirmDialog(writeSettingsPermissionRequestMessage, confirmListener,
				cancelListener);
	} // requestWriteSettingsPermission()

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Dismissing
	 * the dialog without pressing a button goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	} // showConfirmDialog()

	/**
	 * Stores the first fully visible row in the activity's own preferences, or 0 when no row is
	 * fully visible. When a playlist exists, it also stores the playback state name and the
	 * current index. refreshTrackList reads listIndex back to restore the scroll. This runs from
	 * onPause and before a refresh.
	 */
	private void savePlaybackPosition() {
		if (listLayoutManager != null) {
			int firstIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == RecyclerView.NO_POSITION) {
				firstIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstIndex);
					if (playlist != null) {
						String playerStateKey = "playerState";
						String playerStateValue = playlist.playbackState.name();
						prefsEditor.putString(playerStateKey, playerStateValue);
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes the values synchronously on this thread.
					prefsEditor.commit();
				}
			}
		}
	} // savePlaybackPosition()

	/**
	 * Shuffle and repeat modes live in this named file, which is separate from the per-activity
	 * preferences that hold the list position. Every reader and writer of the modes goes through
	 * here.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.fenvania.bestpopularsongs_fenvania.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Reads REPEAT_MODE and defaults to OFF when it is unset. The fallbacks to the playlist, then
	 * the service, then OFF apply only when no preferences object comes back. A stored name that
	 * is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeKey = "REPEAT_MODE";
			String newRepeatModeName = prefs.getString(
					repeatModeKey, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(newRepeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	} // loadRepeatMode()

	/**
	 * Works the same way as loadRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeKey = "PLAYLIST_MODE";
			String newShuffleModeName = prefs.getString(
					shuffleModeKey, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(newShuffleModeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	} // loadShuffleMode()

	/** isPlayingCurrentPlaylist()
	 * @return true if the audio service is playing the playlist of this activity
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean showPlayingIcon = false;
		if (audioService != null && playlist != null) {
			// The result is false whenever the service or the playlist is missing. matches decides
			// whether the service's list is this one, and many UI paths skip their service calls
			// when the result is false.
			if (playlist.matches(audioService.getPlaylist())) {
				showPlayingIcon = true;
			}
		}
		return showPlayingIcon;
	} // isPlayingCurrentPlaylist()

	private boolean canWriteSettings() {
		// Before API 23 there is no separate write-settings grant, so the method returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	} // canWriteSettings()

	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A Wi-Fi-only tablet has PHONE_TYPE_NONE. A device without a
		// telephony service counts as having a phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	} // isPhoneAvailable()

	/** playTrackAt()
	 * @param trackIndex - index into the playlist
	 */
	private void playTrackAt(int trackIndex) {
		// set playlist to start at selected item so other controls start there
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// Playback starts only when the adapter has an item at this index and the service is
		// connected. Otherwise only the playlist's current index has moved.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
		if (playlistAdapter != null) {
			AudioItem trackItem = (AudioItem) playlistAdapter.getItem(trackIndex);
			if (trackItem != null && audioService != null) {
				// The service gets this list and a fresh retry count, and autostart is turned off,
				// before the play intent carries the chosen index.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoStart(false);
				Intent trackSelectedIntent =
						new Intent(audioService.getPlayAction(), null,
								this, audioService.getClass());
				trackSelectedIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.TRACK_INDEX", trackIndex);
				startService(trackSelectedIntent);
				// Dropping the cached title view makes the next refreshPlayerUi take the title
				// from the service.
				trackTitleView = null;
				// If the connection isn't up yet, the method binds with the same intent and
				// onServiceConnected refreshes the UI later; otherwise it refreshes now.
				if (!this.serviceBound) {
					bindRequested = true;
					bindService(trackSelectedIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					this.refreshPlayerUi();
				}
			}
		}
	} // playTrackAt()

	/** setAsSound()
	 * @param position - index within the current playlist
	 * @param ringtoneType - 1 = ringtone, 2 = notification sound, 4 = alarm
	 */
	private void setAsSound(int position, int ringtoneType) {
		// Checks run in this order: external storage mounted, a playlist, a valid item, not a live
		// stream, and, for ringtones only, a phone. Each failure shows its own toast. When all
		// pass, the item, the playlist folder and the sound type go to SetRingtoneService through
		// startService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.hasIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						String soundTypeName = getSoundTypeName(ringtoneType);
						String messageString = getString(R.string.unable_to_set_live_stream, soundTypeName);
						Toast.makeText(this, messageString, Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneAvailable() && (ringtoneType == 1)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fenvania.bestpopularsongs_fenvania.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.fenvania.bestpopularsongs_fenvania.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.fenvania.bestpopularsongs_fenvania.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} // audioItem != null
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} // playlist != null
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String soundTypeName = getSoundTypeName(ringtoneType);
			String messageString = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
			Toast.makeText(this, messageString, Toast.LENGTH_LONG).show();
		}
	} // setAsSound()

	/**
	 * Only 1, 2 and 4 are valid. Any other value throws, including menu type 3, so callers must
	 * map alarm to 4 first.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int typeResourceId;
		switch (ringtoneType) {
			case 1:
				typeResourceId = R.string.ringtone;
				break;
			case 2:
				typeResourceId = R.string.notification_sound;
				break;
			case 4:
				typeResourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		String typeName = this.getString(typeResourceId);
		return typeName;
	} // getSoundTypeName()

	/** setTrackTitle()
	 * @param currentTrackTitle - either track name or status text,
	 *                    e.g. "no track"
	 */
	private void setTrackTitle(String currentTrackTitle) {
		// The text is stored even when the view is missing, so it still reaches
		// onSaveInstanceState and the no_track comparisons.
		statusText = currentTrackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(currentTrackTitle);
		}
	} // setTrackTitle()

	/** stopTitleBlink()
	 * turn off the blinking that occurs when in Pause play mode
	 */
	private void stopTitleBlink() {
		// Does nothing until the time view has been looked up. After that it stops the timer and
		// leaves the label visible, whichever blink phase it was in.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	} // stopTitleBlink()


	private void showToast(String message) {
		// Null or empty messages show nothing.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	} // showToast()

	/**
	 * SEQUENTIAL resets the plain shuffle drawable and tints it with the inactive colour. SHUFFLE
	 * keeps whatever drawable is set and tints it with the active colour. Any other value takes
	 * the inactive path and returns early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode newShuffleMode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(
				R.id.indicator_shuffle);
		int colorValue;
		if (shuffleIcon != null) {
			switch (newShuffleMode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					colorValue = inactiveIconColor;
					break;
				case SHUFFLE:
					colorValue = activeIconColor;
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			} // switch
			shuffleIcon.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
		} // shuffleIcon != null
	} // updateShuffleIcon()

	/** setShuffleMode()
	 * @param newShuffleMode
	 * @param message - toast text, or null for none
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {
		// Switching to SHUFFLE reshuffles this activity's list at once. SEQUENTIAL only changes
		// the mode.
		if (playlist != null) {
			playlist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service may hold a different list. It gets the new mode too, and for SHUFFLE it is
		// reshuffled only when hasSameOrder reports an order different from this list's.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newShuffleMode;
			// if we're playing a different playlist, create a new shuffle list
			// for it too
			boolean otherPlaylist = true;
			if (playlist != null) {
				otherPlaylist = !servicePlaylist.hasSameOrder(playlist);
			}
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (otherPlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}
		this.updateShuffleIcon(newShuffleMode);
		// The mode is saved so that loadShuffleMode, the shuffle toggle and the options menu see
		// it later, including after a restart.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				String shuffleModeKey = "PLAYLIST_MODE";
				String shuffleModeValue = newShuffleMode.name();
				prefsEditor.putString(shuffleModeKey, shuffleModeValue);
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	} // setShuffleMode()

	/** updateRepeatIcon()
	 * @param newRepeatMode
	 *
	 */
	private void updateRepeatIcon(Playlist.RepeatMode newRepeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		int colorValue;
		if (repeatIcon != null) {
			int iconResource;
			// OFF shows the plain icon in the inactive tint. ONE_TRACK swaps in the repeat-one
			// icon and ALL_TRACKS uses the plain icon, both ending in the active tint. Any other
			// value takes the inactive path and returns early.
			switch (newRepeatMode) {
				case OFF:
					iconResource = R.drawable.ic_repeat_black_24dp;
					repeatIcon.setImageDrawable(getResources().getDrawable(
							iconResource));
					colorValue = inactiveIconColor;
					break;
				case ONE_TRACK:
					iconResource = R.drawable.ic_repeat_one_black_24dp;
					repeatIcon.setImageDrawable(getResources().getDrawable(
							iconResource));
					colorValue = activeIconColor;
					break;
				case ALL_TRACKS:
					iconResource = R.drawable.ic_repeat_black_24dp;
					repeatIcon.setImageDrawable(getResources().getDrawable(
							iconResource));
					repeatIcon.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					colorValue = activeIconColor;
					break;
				default:
					iconResource = R.drawable.ic_repeat_black_24dp;
					repeatIcon.setImageDrawable(getResources().getDrawable(
							iconResource));
					repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIcon.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
		}
	} // updateRepeatIcon()

	/** setRepeatMode()
	 * @param newRepeatMode
	 * @param message - toast text, or null for none
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
		// The service gets the mode through its setter, the playlist directly, and the preferences
		// under REPEAT_MODE, so the stored value and both lists stay in step.
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		this.updateRepeatIcon(newRepeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				String repeatModeKey = "REPEAT_MODE";
				String repeatModeValue = newRepeatMode.name();
				prefsEditor.putString(repeatModeKey, repeatModeValue);
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	} // setRepeatMode()

    /** buildNowPlayingText()
     * @param audioItem - the track to describe
     * @return the "listening to" text to share
     *
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // For example, title "Song", artist "Ann", no album and year "1999" give "Song (Ann,
        // 1999)", and with showsUrl the URL follows after a space. With no title only the URL is
        // used, and with neither the text stays empty. The result is always passed through the
        // listening_to format string.
        String nowPlayingText = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                nowPlayingText = audioItem.title;
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean haveTrackArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean haveTrackAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean haveTrackYear = (trackYear != null && trackYear.length() > 0);
                // Parentheses appear only when at least one of artist, album or year is present.
                // The parts that are present are joined by ", " in that order.
                if (haveTrackArtist || haveTrackAlbum || haveTrackYear) {
                    nowPlayingText = nowPlayingText + " (";
                    if (haveTrackArtist) {
                        nowPlayingText = nowPlayingText + trackArtist;
                        if (haveTrackAlbum) {
                            nowPlayingText = nowPlayingText + ", " + trackAlbum;
                        }
                        if (haveTrackYear) {
                            nowPlayingText = nowPlayingText + ", " + trackYear;
                        }
                    } else if (haveTrackAlbum) {
                        nowPlayingText = nowPlayingText + trackAlbum;
                        if (haveTrackYear) {
                            nowPlayingText = nowPlayingText + ", " + trackYear;
                        }
                    } else if (haveTrackYear) {
                        nowPlayingText = nowPlayingText + trackYear;
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                if (audioItem.showsUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + audioItem.url;
                }
            } else {
                if (audioItem.url != null && audioItem.url.length() > 0) {
                    nowPlayingText = audioItem.url;
                }
            }
        } // audioItem != null
        String messageText = getString(R.string.listening_to, nowPlayingText);
        return messageText;
    } // buildNowPlayingText()

	private void setCurrentTime(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	} // setCurrentTime(String)

	/** updateRefreshAction()
	 * start the refresh animation, or remember to start it once the menu item exists
	 */
	private void updateRefreshAction() {
		// For example, when this is called during onCreate before the menu exists, it only sets
		// the pending flag. onCreateOptionsMenu later calls it again, and then the item expands.
		boolean savedSpinnerPending = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			savedSpinnerPending = false;
		}
		refreshSpinnerPending = savedSpinnerPending;
	} // updateRefreshAction()

	/** stopRefreshSpinner()
	 * turn off the progress animation
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinnerPending = false;
	} // stopRefreshSpinner()

	/** refreshPlayerUi()
	 *
	 */
	private void refreshPlayerUi() {
        // only show enabled when we have selected our track
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The method has two modes. While the service plays this playlist, the seek bar follows
        // the service and the buttons follow its state. Otherwise everything resets to the idle
        // display with the no_track title.
        if (seekBar != null) {
            boolean hasPlayedAnything = false;
            if (audioService != null && isPlayingCurrentPlaylist()) {
                hasPlayedAnything = true;
            }
            if (hasPlayedAnything) {
				seekBar.setEnabled(true);
				// With no loaded track the bar stays enabled, at progress 0.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					String seekBarText;
					// The title is taken from the service only when the view was dropped, no text
					// was set yet, or the no_track text shows. This keeps an error or status
					// message from being overwritten on every refresh.
					if (trackTitleView == null || statusText == null || statusText.equals(
							getString(R.string.no_track))) {
						seekBarText = audioService.getNowPlayingText();
						setTrackTitle(seekBarText);
					}
					int curPosition = audioService.getPosition();
					// -1 from getPosition or getDuration means the value is unknown, and the label
					// shows 0:00.
					if (curPosition != -1) {
						seekBar.setProgress(curPosition);
						seekBarText = TimeFormatter.format(curPosition);
					}
					else {
						seekBar.setProgress(0);
						seekBarText = "0:00";
					}
					setCurrentTime(seekBarText);
					int duration = audioService.getDuration();
					if (duration != -1) {
						seekBarText = TimeFormatter.format(duration);
					} else {
						seekBarText = "0:00";
					}
					setTotalTime(seekBarText);
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						// Starts the one-second refresh chain in place of any chain already
						// posted, so one runs at a time. progressUpdater re-posts itself only
						// while playback continues.
						seekBar.removeCallbacks(progressUpdater);
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

                // The listener is replaced on every refresh. Only changes made by the user seek,
                // and they reach the service only while it still plays this playlist; the time
                // label always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				boolean isPlaying = audioService.isPlaying();
				updatePlayButtons(isPlaying);
			} // hasPlayedAnything
			else {
				// This is the idle display; the rows are redrawn so they reflect that nothing of
				// this list is playing.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter selectedListAdapter = trackList.getAdapter();
				if (selectedListAdapter != null) {
					selectedListAdapter.notifyDataSetChanged();
				}
			}
		}
	} // refreshPlayerUi()

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. Then it
	 * resyncs the cache marks and scrolls to the saved row. It returns at once when the list view
	 * is absent.
	 */
	private void refreshTrackList() {
		if (trackList == null) {
			return;
		}
        PlaylistAdapter trackListAdapter = (PlaylistAdapter)trackList.getAdapter();
		if (trackListAdapter == null) {
			trackListAdapter = new PlaylistAdapter(
					this, this,
					this, playlist, R.layout.audio_list_row_audio523706);
            trackList.setAdapter(trackListAdapter);
		}
        else {
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(playlist);
            }
        }
		syncCacheStates();

		// return to the saved list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstIndex = prefs.getInt("listIndex", 0);
			if (listLayoutManager != null) {
				listLayoutManager.scrollToPosition(firstIndex);
			}
		}

		/* start a requested auto-play track if the service is idle
		 * or playing another playlist */
		if (playlist != null && audioService != null) {
			// An explicit track takes priority over autoPlayFirst. It starts only when the service
			// is stopped, or paused on another playlist, so a paused track of this list is not
			// restarted. For example, with the service paused elsewhere and autoPlayTrackIndex 3,
			// this runs playTrackAt(3). The index is cleared either way.
			if (autoPlayTrackIndex >= 0) {
				boolean haveCurrentlyPlayingPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() &&
						!haveCurrentlyPlayingPlaylist)) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} // autoPlayTrackIndex >= 0
			else if (autoPlayFirst) {
				boolean haveCurrentlyPlayingPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() &&
						!haveCurrentlyPlayingPlaylist)) {
					playTrackAt(0);
				}
			} // autoPlayFirst
			else {
				// With nothing requested, the method returns before autoPlayFirst is touched.
				return;
			}
			autoPlayFirst = false;
		}
	} // refreshTrackList()

	/**
	 * Handles the audio service's local broadcasts. onStart registers it with a filter for the
	 * state, now-playing text, position, track and error actions.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver () {

		} // AudioServiceReceiver()

		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so playback of another list can't change this screen.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.fenvania.bestpopularsongs_fenvania.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra(
						"com.fenvania.bestpopularsongs_fenvania.extra.STATE");
				intent.getIntExtra("com.fenvania.bestpopularsongs_fenvania.extra.PLAYER_TYPE", 0);
				// valueOf throws when the extra is missing or names no PlaybackState.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				// Playing refreshes everything, which also restarts the progress chain. Preparing
				// shows the service's title and resets the time. Paused starts the time blink.
				// Stopped resets the bar and time and blanks the title, unless it already shows
				// the no_track text.
				switch (playbackState) {

					case Playing:
						refreshPlayerUi();
						updatePlayButtons(true);
						stopTitleBlink();
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				} // switch (playbackState)
				// update the list view
				RecyclerView.Adapter adapter = trackList.getAdapter();
				// After any state change the rows are redrawn so they reflect the new state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} // STATE_CHANGED
			else if ("com.fenvania.bestpopularsongs_fenvania.broadcast.POSITION_CHANGED".equals(action)) {
				// A position broadcast moves the bar and the label only once refreshPlayerUi has
				// looked the bar up. A missing position reads as 0.
				if (seekBar != null) {
					int curPosition = intent.getIntExtra("com.fenvania.bestpopularsongs_fenvania.extra.SEEK_POSITION", 0);
					seekBar.setProgress(curPosition);
					String newCurTime = TimeFormatter.format(curPosition);
					setCurrentTime(newCurTime);
				}
			} // POSITION_CHANGED
			else if ("com.fenvania.bestpopularsongs_fenvania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows no_track. Non-empty text is blanked instead when the
				// service is stopped and the title shows something other than no_track.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} // NOW_PLAYING_TEXT_CHANGED
			else if ("com.fenvania.bestpopularsongs_fenvania.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing at the moment
			} // TRACK_CHANGED
			else if ("com.fenvania.bestpopularsongs_fenvania.broadcast.ERROR".equals(action)) {
				final String messageKey = "com.fenvania.bestpopularsongs_fenvania.extra.ERROR_MESSAGE";
				String messageValue = intent.getStringExtra(messageKey);
				// The error text replaces the title; a missing message leaves the title as it is.
				if (messageValue != null) {
					setTrackTitle(messageValue);
				}
			} // ERROR

		} // onReceive(Context, Intent)

	} // AudioServiceReceiver


	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver () {

		}

		@Override
		public void onReceive (Context context, Intent intent) {

		} // onReceive (Context, Intent)

	} // AudioCacheServiceReceiver

	public class SetRingtoneReceiver extends
			BroadcastReceiver {

		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.fenvania.bestpopularsongs_fenvania.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.fenvania.bestpopularsongs_fenvania.SetRingtoneService.ERROR".equals(action);
			}
		} // onReceive (context, Intent)

	} // SetRingtoneReceiver

	/** mergeServicePlaylist()
	 * hands a newly loaded playlist to the audio service, keeping the
	 * service's current track selected if it is in the new list
	 */
	private void mergeServicePlaylist(Playlist loadedList) {
		if (audioService != null && loadedList != null) {
			Playlist selectedList = audioService.getPlaylist();
			// When the service holds no list, the loaded list is simply handed to it below.
			if (selectedList != null) {
				Playlist.syncState();
				// If the service already holds this activity's list, the index step is skipped. If
				// it holds a list unrelated to the loaded one, the method returns without touching
				// the service.
				if (!selectedList.isSameAs(playlist)) {
					if (!selectedList.matches(loadedList)) {
						return;
					}
					// The service's index is kept when it still names the service's current item.
					// Otherwise the current item is searched for in the loaded list, first as an
					// item and then by URL. A result of -1 leaves the loaded list's index
					// unchanged.
					int selectedTrack = selectedList.getCurrentIndex();
					if (selectedTrack == -1 || !AudioItem.areSame(selectedList.getItem(selectedTrack),
							audioService.getCurrentItem())) {
						AudioItem currentTrackItem = audioService.getCurrentItem();
						if (currentTrackItem != null) {
							selectedTrack = loadedList.indexOf(currentTrackItem);
							if (selectedTrack == -1) {
								selectedTrack = loadedList.indexOfUrl(currentTrackItem.url);
							}
						}
						else {
							selectedTrack = -1;
						}
					}
					if (loadedList.hasIndex(selectedTrack)) {
						loadedList.setCurrentIndex(selectedTrack);
					}
				}
				// The loaded list takes the service's playback state, which savePlaybackPosition
				// later stores.
				loadedList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedList);
			audioService.retryCount = 0;
		}
	} // mergeServicePlaylist()

	public class PlaylistManagerReceiver extends
			BroadcastReceiver {

		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvania.bestpopularsongs_fenvania.Audio523706.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The reset is skipped when there is no service, or when the service holds a list
				// other than the old one. && binds tighter than ||, so a service with no list
				// still counts for a reset. The check uses the playlist before it is replaced
				// below.
				boolean needsServiceReset = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist)) {
					needsServiceReset = false;
				}
				// The stored modes override whatever modes the loaded list carried.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist currentList = Audio523706_PlaylistManager.getCurrentPlaylist();
				if (currentList != null) {
					playlist = currentList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					// The newly loaded list is handed back to the manager and saved.
					savePlaylist();

					// This is reached only with a connected service, because a null service forced
					// needsServiceReset to false.
					if (needsServiceReset) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlayerUi();
					// If playback of this list is paused, the time blink restarts, as it does in
					// onServiceConnected.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					} // audioService != null
				}
				// currentPlaylist != null
			} // PLAYLIST_LOADED
			else if ("com.fenvania.bestpopularsongs_fenvania.Audio523706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There is no saved list to load, so the list is built by expanding the resource
				// arrays.
				expandPlaylist();
			} // PLAYLIST_NOT_LOADED received
			else if ("com.fenvania.bestpopularsongs_fenvania.Audio523706.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needsServiceReset = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist)) {
					needsServiceReset = false;
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist currentList = Audio523706_PlaylistManager.getCurrentPlaylist();
				if (currentList != null) {
					playlist = currentList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					if (needsServiceReset) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// currentPlaylist != null
				stopRefreshSpinner();
			} // PLAYLIST_EXPANDED
			else if ("com.fenvania.bestpopularsongs_fenvania.Audio523706.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} // PLAYLIST_SAVED
			else if ("com.fenvania.bestpopularsongs_fenvania.Audio523706.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String messageKey = "com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.STATUS";
				String messageValue =
						intent.getStringExtra(messageKey);
				if (messageValue != null) {
					// The status names a PlaylistStatus. Only ERROR_EXPANDING has an effect here,
					// stopping the spinner; an unknown name makes valueOf throw.
					PlaylistStatus status = PlaylistStatus.valueOf(messageValue);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
					} // switch (status)
				}
			} // ERROR received
		} // onReceive(Context, Intent)

	} // PlaylistManagerReceiver

	/**
	 * Starts the manager service with the LOAD action for Audio523706_playlist.json and passes
	 * maxAgeMilliSecs as the MAX_AGE_MILLISECS extra. The receiver's PLAYLIST_LOADED and
	 * PLAYLIST_NOT_LOADED branches handle the outcome.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {

		Intent loadIntent = new Intent("com.fenvania.bestpopularsongs_fenvania.Audio523706.PlaylistManager.action.LOAD",
			null,
			this,
			Audio523706_PlaylistManager.class);
		loadIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.FILENAME", "Audio523706_playlist.json");
		loadIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(loadIntent);
	} // loadPlaylist()

	/**
	 * The list to save is handed over through the manager's static current playlist, which must be
	 * set before the SAVE intent starts.
	 */
	private void savePlaylist() {
		Intent command = new Intent("com.fenvania.bestpopularsongs_fenvania.Audio523706.PlaylistManager.action.SAVE",
				null, this, Audio523706_PlaylistManager.class
		);
		command.putExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.FILENAME", "Audio523706_playlist.json");
		Audio523706_PlaylistManager.setCurrentPlaylist(playlist);
		startService(command);
	} // savePlaylist()

	/**
	 * Replaces the manager's current playlist with a new list built from this activity's path,
	 * class-name id and stored modes. The EXPAND intent then names the four resource arrays and
	 * asks for a save afterwards. The spinner starts at once and stops on PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.fenvania.bestpopularsongs_fenvania.Audio523706.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio523706_PlaylistManager.class
				);
		Playlist.PlaylistBuilder expansionBuilder = new Playlist.PlaylistBuilder(this);
		expansionBuilder.path = "Audio523706/playlist_963426_794747_523706";
		expansionBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		expansionBuilder.shuffleMode = loadShuffleMode();
		expansionBuilder.repeatMode = loadRepeatMode();
		String audioActivityName = this.getClass().getName();
		expansionBuilder.id = audioActivityName;
		Audio523706_PlaylistManager.setCurrentPlaylist(expansionBuilder.build());
		expandIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio523706_track_files);
		expandIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio523706_track_titles);
		expandIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio523706_track_descriptions);
		expandIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio523706_track_types);
		expandIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.FILENAME",
			"Audio523706_playlist.json");
		expandIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(expandIntent);
		updateRefreshAction();
	} // expandPlaylist()

	@Override
	public void onClick (View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.indicator_shuffle:
					// The toggle reads the stored mode rather than the playlist's, so it still
					// works before a playlist exists.
					Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();

					if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
					String repeatMessage;
					// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast naming the new
					// mode.
					switch (currentRepeatMode) {
						case OFF:
							repeatMessage = getString(R.string.repeating_current_song);
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatMessage);
							break;
						case ONE_TRACK:
							repeatMessage = getString(R.string.repeating_all_songs);
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatMessage);
							break;
						case ALL_TRACKS:
							repeatMessage = getString(R.string.repeat_is_off);
							setRepeatMode(Playlist.RepeatMode.OFF, repeatMessage);
							break;
					} // switch
					break;
				case R.id.play:
					if (audioService != null) {
						// Play hands the service this list first, so it plays even if the service
						// held another list, and starts from the playlist's current index, or 0
						// without a playlist.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						Intent playIntent =
								new Intent(audioService.getPlayAction(), null,
										this, audioService.getClass());
						int currentTrack = 0;
						if (playlist != null) {
							currentTrack = playlist.getCurrentIndex();
						}
						playIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.TRACK_INDEX", currentTrack);
						playIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.PLAYER_TYPE", 0);
						startService(playIntent);
						getEventKey();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent pauseIntent =
								new Intent(audioService.getPauseAction(), null,
										this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent stopIntent =
								new Intent(audioService.getStopAction(), null,
										this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case R.id.prev:
					// While the service plays this list, prev and next go to the service.
					// Otherwise only the list's own cursor moves and the rows redraw, so a later
					// play starts from there.
					if (this.isPlayingCurrentPlaylist()) {
						Intent prevIntent =
								new Intent(audioService.getPrevAction(), null,
										this, audioService.getClass());
						startService(prevIntent);
					}
					else {
						if (playlist == null) {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						else {
							playlist.previous();
							RecyclerView.Adapter listAdapter = trackList.getAdapter();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case R.id.next:
					if (this.isPlayingCurrentPlaylist()) {
						Intent nextIntent =
								new Intent(audioService.getNextAction(), null, this, audioService.getClass()
						);
						startService(nextIntent);
					}
					else {
						if (playlist == null) {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						else {
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter listAdapter = trackList.getAdapter();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
			} // switch
		} // view != null
	} // onClick

	/** setTotalTime()
	 * update total track time string
	 */
	private void setTotalTime (String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	} // setTotalTime()

	/** updatePlayButtons()
	 * @param isPlaying - whether the service is playing; the pause button
	 *                  is shown only when it plays this activity's playlist
	 */
	private void updatePlayButtons (boolean isPlaying) {
		// isPlaying alone is not enough: a service playing another list still shows the play
		// button here. Exactly one of play and pause ends up visible when both views exist.
		boolean isPlayingTrack = false;
		if (isPlaying && this.isPlayingCurrentPlaylist()) {
			isPlayingTrack = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingTrack) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingTrack) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	} // updatePlayButtons()

	/**
	 * Started one second after refreshPlayerUi sees playback. It re-posts itself only while the
	 * service is playing, so the chain ends on pause or stop, and onStop also removes it.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int trackPosition = audioService.getPosition();
					// -1 means the position is unknown, and the label shows 0:00.
					if (trackPosition != -1) {
						seekBar.setProgress(trackPosition);
						setCurrentTime(
								TimeFormatter.format(trackPosition));
					}
					else {
						seekBar.setProgress(trackPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		} // run()
	}; // Runnable progressUpdater

	/**
	 * True only when the cache service is bound, the name is non-empty and the file at its cache
	 * path exists.
	 */
	private boolean isCachedFileExisting(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	} // isCachedFileExisting()

	/** final class CacheSyncTask
	 * brings the cache states of the playlist items in line with
	 * the cached files and the player state
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by syncCacheStates before execute. The background pass reads the activity's playlist
		 * and both services through it.
		 */
		Audio523706 owner;

		@Override
		protected final Object doInBackground (Object[] objectArray) {
			// rc records whether any mark changed, and onPostExecute uses it to decide whether the
			// list redraws.
			boolean rc = false;
			if (owner.playlist != null && owner.cacheService != null) {
				// With keepCached off, every pinned item counts as missing. autoQueue decides
				// whether queued items are queued again.
				boolean cacheEnabled = ConnectionSettings.keepCached();
				boolean downloadEnabled = ConnectionSettings.autoQueue();
				if (owner.audioService != null) {
					boolean isPlayingThisPlaylist = owner.playlist.matches(
							owner.audioService.getPlaylist());
					// The current item is the service's only when the service plays this list;
					// otherwise each row is compared with AudioItem.empty().
					AudioItem currentItem = isPlayingThisPlaylist
							? owner.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = owner.playlist.size();
					// iterate through all the items
					for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String trackLocation = audioItem.url;
							boolean isCurrentTrack = audioItem.matches(currentItem);
							if (owner.cacheService.hasItem(trackLocation)) {
								CacheItem cacheItem = owner.cacheService.getItem(trackLocation);
								// A pinned item loses its pin when caching is off or its file is
								// gone. A downloaded, unpinned item is pinned when its file
								// exists, and is otherwise set back to NONE.
								if (cacheItem.pinned) {
									// file is gone: clear the cached mark
									if (!(cacheEnabled && owner.isCachedFileExisting(cacheItem.fileName))) {
										owner.cacheService.setPinned(trackLocation, false);
										rc = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && owner.isCachedFileExisting(cacheItem.fileName)) { // file is in expected place
										owner.cacheService.setPinned(trackLocation, true);
									}
									else { // no such file -- clear marking
										owner.cacheService.setStatus(trackLocation, CacheItem.CacheState.NONE);
									}
									rc = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are queued again only when downloads are on and the
								// item is downloadable and not live.
								if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
										owner.cacheService.queueDownload(audioItem.url);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!(isPlayingThisPlaylist && isCurrentTrack)) {
										// changed to different playlist or track
										owner.cacheService.setStatus(trackLocation, CacheItem.CacheState.STOPPED);
										rc = true;
									}
								}
							} // is on cached list
							// This list's current track gets STREAMING or PLAYING while playing,
							// or PAUSED while paused. In any other state its mark stays as it is.
							if (isPlayingThisPlaylist && isCurrentTrack) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(trackLocation, CacheItem.CacheState.STREAMING);
									}
									else {
										owner.cacheService.setStatus(trackLocation, CacheItem.CacheState.PLAYING);
									}
									rc = true;
								}
								else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(trackLocation, CacheItem.CacheState.PAUSED);
									rc = true;
								}
							}
						}
					}
				}
				else { // audioService == null
					// Without the audio service only pin and download marks are reconciled; play
					// marks are left alone.
					int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String trackLocation = audioItem.url;
							if (owner.cacheService.hasItem(trackLocation)) {
								CacheItem cacheItem = owner.cacheService.getItem(trackLocation);
								if (cacheItem.pinned) {
									if (cacheEnabled && owner.isCachedFileExisting(cacheItem.fileName)) {
										// A pin whose file is still present changes nothing, so rc
										// stays unset for it.
										continue;
									}
									// no such file: clear the cached mark
									owner.cacheService.setPinned(trackLocation, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && owner.isCachedFileExisting(cacheItem.fileName)) { // file is in expected place
										owner.cacheService.setPinned(trackLocation, true);
									}
									else { // no such file -- clear marking
										owner.cacheService.setStatus(trackLocation, CacheItem.CacheState.NONE);
									}
								}
								rc = true;
							}
						}
					} // for (i < trackcount)
				} // audioService == null
			} // playlist != null && cacheService != null
			return new Boolean(rc);
		}

		@Override
		protected final void onCancelled () {

		}

		@Override
		protected final void onPostExecute (Object objectResult) {
			// Unboxes the Boolean returned by doInBackground.
			boolean result = (boolean) objectResult;
			// A cancelled pass leaves the list as it is.
			if (!this.isCancelled()) {
				// update the list if we did anything
				if (result) {
					if (owner.trackList != null) {
						RecyclerView.Adapter listAdapter = owner.trackList.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
			} // !this.isCancelled()
		}// protected final void onPostExecute (Object objectResult)
	} // final class CacheSyncTask

	/** syncCacheStates()
	 * brings the cache marks of the list in line again, in a new
	 * CacheSyncTask in place of one still running
	 */
	private void syncCacheStates() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// owner must be set before execute, because doInBackground reads everything through it.
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	} // syncCacheStates()

	/**
	 * The bound service is reached through the binder's service field and can come back null, so
	 * every use below is null-checked. serviceBound becomes true only here, never at bind time.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected (ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.service.get();
			serviceBound = true;
			// The UI refresh runs before the list is reconciled below, using whatever list the
			// service held.
			refreshPlayerUi();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			} // audioService != null
			// If the service's non-empty list matches ours, the activity adopts the service's
			// instance so both work on one object. If the service has no list or an empty one, it
			// gets ours. A non-empty unrelated list is left playing.
			if (playlist != null && audioService != null) {
				Playlist currentList = audioService.getPlaylist();
				if (currentList != null && currentList.size() != 0) {
					if (playlist.matches(currentList)) {
						playlist = currentList;
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentList);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}
				// Auto-play requests start here as soon as the service connects. Unlike
				// refreshTrackList, this path does not first check whether the service is idle or
				// paused on another list.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
			// The indicators show the stored modes whichever list the service holds.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());

		}

		@Override
		public void onServiceDisconnected (ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected (ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// selectCache picks the audio_cache.dat store, and mergeAndDelete is given the
			// Audio523706_cache.dat name. The cache marks are then resynced now that the service
			// can answer.
			cacheService = (AudioCacheService) binder.service.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio523706_cache.dat");
			syncCacheStates();
		}

		@Override
		public void onServiceDisconnected (ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}
	};
    /**
     * Each tick flips the current-time label between visible and invisible, which makes it blink
     * while paused. stopTitleBlink stops the timer and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    }); // blinkTimer

    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    protected void onDestroy() {
		// A running track info lookup is cancelled so that its result isn't posted to a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
    } // onDestroy()

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Code 50 is the return from the write-settings page. If the grant is now there and a
			// request is pending, requestSoundPermission resumes it, which may still ask for
			// storage permission. Without the grant, the request is dropped.
			case 50: {
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						requestSoundPermission(pendingPermissionType, pendingTrackIndex);
					}
				}
				else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
			} // write settings request
		} // switch (requestcode)
		super.onActivityResult(requestCode, resultCode, data);
	} // onActivityResult()

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index. onCreateContextMenu adds each entry with the index as
        // its id and the action as its group. Groups 1 to 4 and 6 come from there, 11 to 19 from
        // PlaylistAdapter. A -1 id goes to the default handling.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId)
            {
				// Track info keeps the item in pendingTrackItem and opens dialog 3, whose
				// onPrepareDialog starts the lookup for it.
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.source.isLive();
							this.pendingTrackItem = audioItem;
							showDialog(3);
						} // audioItem != null
					} // playlist != null
					break;
				} // track info

                case 1: // ringtone request
                {
                    if (ringtoneEnabled) {
						// Setting a sound needs the write-settings grant first and storage
						// permission second. Without the grant, the user is sent to the settings
						// page and the request resumes in onActivityResult.
						boolean hasWriteSettingsPermission = this.canWriteSettings();
						if (hasWriteSettingsPermission) {
							requestSoundPermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
						// The method returns true once handled. A disabled entry breaks out of the
						// switch and still returns true at the end.
						return true;
					} // ringtoneEnabled
                    break;
                } // ringtone request
                case 2: // notification sound request
                {
                    if (notificationEnabled) {
						boolean hasWriteSettingsPermission = this.canWriteSettings();
						if (hasWriteSettingsPermission) {
							requestSoundPermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
						return true;
					} // notificationEnabled
                    break;
                } // notification sound request
                case 3: // alarm sound request
                {
                    if (alarmEnabled) {
						boolean hasWriteSettingsPermission = this.canWriteSettings();
						if (hasWriteSettingsPermission) {
							requestSoundPermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
						return true;
					} // alarmEnabled
                    break;
                } // alarm sound request
                case 4: // share
				{
					// Shares the text for the selected row, not for the playing track. Failures
					// show a toast and skip the share.
					if (shareEnabled) {
						String messageText;
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(position);
							if (trackItem != null) {
								String messageString = buildNowPlayingText(trackItem);
								if (messageString.length() == 0) {
									messageString = getString(R.string.listening_to,
											AppAppearance.getAppName(this, defaultAccent));
								}
								messageText = messageString;
							} else {
								int messageId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
								messageText = null;
							}
						} else {
							int messageId = R.string.error_no_playlist;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
							messageText = null;
						}
						if (messageText != null) {
							Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
							startActivity(shareIntent);
							return true;
						}
					}   // shareEnabled
					break;
				} // share
                // Download and play wraps a play intent, with this index, the playlist id, the
                // manager prefix and a PendingIntent that reloads the saved list, in a
                // PendingIntent. That goes to the bound cache service's download call, or, when
                // the service isn't bound, as the AUTOPLAY_INTENT extra of a DOWNLOAD intent with
                // autoplay on.
                case 11: // download and play
				{
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null &&
								audioItem.isDownloadable()) {
							if (!audioItem.source.isLive()) {
								// Each PendingIntent built here gets its own request code from
								// IdGenerator.
								int requestId = IdGenerator.next();
								String title = audioItem.title;
								Intent playIntent = new Intent(
										"com.fenvania.bestpopularsongs_fenvania.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.TRACK_INDEX", position);
								playIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.PLAYER_TYPE", 0);
								if (playlist != null) {
									playIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.PLAYLIST_ID", playlist.id);
								}
								playIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.PLAYLIST_MANAGER_PREFIX",
										Audio523706_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.TITLE", title);
								}
								Intent loadIntent = Audio523706_PlaylistManager.createLoadIntent(this, "Audio523706_playlist.json");
								int loadRequestId = IdGenerator.next();
								PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestId, loadIntent, 0);
								playIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
								PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
								if (playPendingIntent != null) {
									if (cacheService != null) {
										cacheService.download(audioItem.url, false, true, playPendingIntent);
									}
									else {
										String trackLocation = audioItem.url;
										Intent cacheIntent = new Intent(
												"com.fenvania.bestpopularsongs_fenvania.AudioCache.action.DOWNLOAD",
												null, this.getApplicationContext(), AudioCacheService
												.class);
										cacheIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.FROM_URI",
												trackLocation);
										cacheIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.AUTOPLAY",
												true);
										cacheIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.AUTOPLAY_INTENT",
												playPendingIntent);
										this.startService(cacheIntent);
									} // cacheService
									getEventKey();
									getActivityTitleForAnalytics();
									return true;
								}   // playPendingIntent != null
								else {
									int messageId = R.string.error_unable_to_start_audio_service;
									Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
									return true;
								}
							} // not a live stream
						} // audioItem != null
					} // playlist != null
					break;
				} // download and play
                case 12: // download only
				{
					// Download only queues the URL in the bound cache service, or sends a DOWNLOAD
					// intent with autoplay off. Live and non-downloadable items fall through.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null &&
								audioItem.isDownloadable()) {
							if (!audioItem.source.isLive()) {
								if (cacheService != null) {
									String trackLocation = audioItem.url;
									cacheService.queueDownload(trackLocation);
								} // cacheService is bound
								else {
									String trackLocation = audioItem.url;
									Intent cacheIntent = new Intent(
											"com.fenvania.bestpopularsongs_fenvania.AudioCache.action.DOWNLOAD",
											null, this.getApplicationContext(), AudioCacheService
											.class);
									cacheIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.FROM_URI",
											trackLocation);
									cacheIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.AUTOPLAY",
											false);
									this.startService(cacheIntent);
								} // cacheService is not bound
								return true;
							} // not a live stream
						} // audioItem != null
					} // playlist != null
					break;
				} // download only
                case 13:
				{
					// Cancelling a download needs the bound cache service; without it nothing
					// happens.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String trackLocation = audioItem.url;
							cacheService.cancelDownload(trackLocation);
							return true;
						} // audioItem != null
					} // playlist != null
					break;
				} // group 13
				// Both groups start playback of the row through playTrackAt.
				case 14:
				case 15: {
					playTrackAt(position); // play this track
					getEventKey();
					getActivityTitleForAnalytics();
					break;
				} // group 14 or 15
				case 16: {
					// Pause, like stop below, acts only when the row is the current track of the
					// playlist the service is playing; otherwise nothing is sent.
					if (audioService != null && playlist != null) {
						boolean playingThisPlaylist = false;
						if (playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrent(position)) {
								playingThisPlaylist = true;
							}
						}
						if (playingThisPlaylist) {
							audioService.retryCount = 0;
							audioService.setAutoStart(false);
							Intent pauseIntent =
									new Intent(audioService.getPauseAction(), null,
											this, audioService.getClass());
							startService(pauseIntent);
							return true;
						}
					}
					break;
				} // group 16
				case 17: {
					if (audioService != null && playlist != null) {
						boolean playingThisPlaylist = false;
						if (playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrent(position)) {
								playingThisPlaylist = true;
							}
						}
						if (playingThisPlaylist) {
							audioService.retryCount = 0;
							audioService.setAutoStart(false);
							Intent stopIntent =
									new Intent(audioService.getStopAction(), null,
											this, audioService.getClass());
							startService(stopIntent);
							return true;
						}
					}
					break;
				} // group 17
				case 18: {
					// Restart seeks the service to 0 when the row is the one playing, and resets
					// its stored progress in the cache service when that is bound. The rows redraw
					// when either step happened.
					boolean updateRequired = false;
					if (audioService != null && playlist != null) {
						boolean playingThisPlaylist = false;
						if (playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrent(position)) {
								playingThisPlaylist = true;
							}
						}
						if (playingThisPlaylist) {
							audioService.retryCount = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getPathAt(position), 0);
							}
							updateRequired = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getPathAt(position), 0);
							updateRequired = true;
						}
						if (updateRequired) {
							RecyclerView.Adapter listAdapter = trackList.getAdapter();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				} // group 18
				case 19: {
					if (playlist != null) {
						// Deletes the cached file through the bound service, or through a DELETE
						// intent when the service isn't bound.
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String trackLocation = audioItem.url;
							if (cacheService != null) {
								cacheService.deleteCache(trackLocation);
							} // cacheService is bound
							else {
								Intent cacheIntent = new Intent(
										"com.fenvania.bestpopularsongs_fenvania.AudioCache.action.DELETE",
										null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra(
										"com.fenvania.bestpopularsongs_fenvania.extra.FROM_URI", trackLocation);
								this.startService(cacheIntent);
							} // cacheService is not bound
							return true;
						} // audioItem != null
					} // playlist != null
					break;
				} // group 19
				// Any other group goes to the default handling.
				default:
					return super.onContextItemSelected(item);
			} // switch (groupId)
			return true;
		} // recyclerview position != -1
		return super.onContextItemSelected(item);
	} // onContextItemSelected

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	} // onDelayedAdLoad

	@Override
	public void onBackPressed() {
		super.onBackPressed(); // default behavior
	} // onBackPressed()

	/** Called when the activity is first created. */
	@Override
	public void onCreate
		(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio523706_activity_title);
		// The player controls are inflated from a stub into the layout, and the listeners below
		// can find the buttons only after this step.
		ViewStub musicTab = (ViewStub) findViewById(R.id.music_controls);
		if (musicTab != null) {
			musicTab.setLayoutResource(R.layout.music_controls);
			musicTab.setInflatedId(View.NO_ID);
			View inflatedView = musicTab.inflate();
			if (inflatedView == null) {
				musicTab.setVisibility(View.GONE);
			}
		}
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

		ImageButton smButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (smButton != null) {
			smButton.setOnClickListener(this);
		}

		ImageButton rmButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (rmButton != null) {
			rmButton.setOnClickListener(this);
		}
		// The list view must exist here. setHasFixedSize tells RecyclerView that changes in the
		// adapter's content don't change the view's size.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		// use a linear layout manager
		listLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(listLayoutManager);
		if (defaultAccent == -1) {
			defaultAccent = AppAppearance.getDefaultTheme(this);
		}

        boolean savedShowingTrackInfo = false;
        // Restores the track info state and the title. A pending lookup item counts as track info
        // showing for the playlist load below, even if the dialog flag was off.
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem savedTrackItem = (AudioItem) savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            pendingTrackItem = savedTrackItem;
            if (pendingTrackItem != null) {
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinnerPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // AutoPlayTrack in the launch intent asks for a track to start once the list and the
            // service are ready; it is -1 when absent.
            autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
		// When the manager is idle, an expandable list is loaded from the saved file, and the
		// PLAYLIST_NOT_LOADED branch falls back to expanding it. A fixed list is built straight
		// from the resource arrays and shown at once.
		if (!Audio523706_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio523706_track_types,
					R.array.Audio523706_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				// With track info showing, 0 is passed instead of this one-day limit.
				long maxAgeMilliSecs = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || savedShowingTrackInfo) {
					maxAgeMilliSecs = 0;
				}
				loadPlaylist(maxAgeMilliSecs);
			} // playlistExpandable
			else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.path = "Audio523706/playlist_963426_794747_523706";
				playlistBuilder = playlistBuilder.withResources(this,
						R.array.Audio523706_track_files,
						R.array.Audio523706_track_titles,
						R.array.Audio523706_track_descriptions,
						R.array.Audio523706_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = loadShuffleMode();
				playlistBuilder.repeatMode = loadRepeatMode();
				String audioActivityName = this.getClass().getName();
				playlistBuilder.id = audioActivityName;
				this.playlist = playlistBuilder.build();
				refreshTrackList();
			}
		} // playlist manager idle
		else {
			// While the manager is busy, its broadcast will deliver the list. A fresh start only
			// works out whether the refresh item is needed, and an expansion in progress starts
			// the spinner.
			if (savedInstanceState == null) {
				boolean hadExpandablePlaylist = Playlist.isExpandable(this,
						R.array.Audio523706_track_types,
						R.array.Audio523706_track_files);
				playlistExpandable = hadExpandablePlaylist;
				refreshActionNeeded = hadExpandablePlaylist;
			}
			boolean urlsNeedRefresh = false;
			if (Audio523706_PlaylistManager.isExpanding(this)) {
				urlsNeedRefresh = true;
			}
			if (urlsNeedRefresh) {
				updateRefreshAction();
			}
		}
		// The volume keys adjust music volume while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.initialRotationValue = display.getRotation();
		}
        // The toolbar-theme colours apply until onToolbarSwatchReady passes an accent.
        applyThemeColors(-1);
	} // onCreate()

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
			// Dialog 2 shows the track info view, and onPrepareDialog fills its text each time it
			// is shown. Closing it by OK or cancel clears showingTrackInfo.
			case 2: {
				LayoutInflater infoInflater = LayoutInflater.from(this);
				trackInfoView = infoInflater.inflate(R.layout.audio_track_info, null);
				Dialog infoDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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
				return infoDialog;
			} // track info
			// Dialog 3 is the indeterminate progress shown while info is fetched. Cancelling it
			// cancels the task and removes the dialog, so a fresh one is built next time.
			case 3: {
				ProgressDialog msgDialog = new ProgressDialog(this);
				msgDialog.setMessage(getString(R.string.getting_track_info));
				msgDialog.setIndeterminate(true);
				DialogInterface.OnCancelListener cancelListener = new
						DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					} // onCancel()
				};
				msgDialog.setOnCancelListener(cancelListener);
				return msgDialog;
			}
		} // switch (dialogId)
		return super.onCreateDialog(dialogId);
	} // onCreateDialog

    /** Called for the initial creation of the options menu. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced onto the toolbar with its icon, or removed from the menu when
        // share is hidden.
        if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            } // shareItem != null
        } // shareVisible
        else {
            menu.removeItem(R.id.share);
        }
		if (refreshActionNeeded) {
			// keep the refresh item
			refreshItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed starts now.
			if (refreshSpinnerPending) {
				updateRefreshAction();
			}
		} // refreshActionNeeded
		else {
			// remove refresh item
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);

	} // onCreateOptionsMenu()

    /**
     * Handle selection of a menu item from the activity's options menu.
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = false; // assume default menu handling required
		int optionItemId = item.getItemId();
		switch (optionItemId) {
			case R.id.goto_current_track:
				// This screen always answers goto_current_track with the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				rc = true;
				break;
			case R.id.refresh: {
				// The scroll position is saved before the expansion replaces the list.
				savePlaybackPosition();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				rc = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopServiceIntent =
							new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
					startService(stopServiceIntent);
				}
				rc = true;
				break;
			}
			// rc stays false for the shuffle items, so super.onOptionsItemSelected also sees them
			// after the mode changes.
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			} // shuffle_mode_off
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			} // shuffle_mode_on
			case R.id.repeat_mode_off: {
				// The repeat items count as handled only when a playlist exists. Without one,
				// nothing changes and the default handling runs.
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					rc = true;
				}
				break;
			} // repeat_mode_off
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					rc = true;
				}
				break;
			} // repeat_mode_single
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					rc = true;
				}
				break;
			} // repeat_mode_all
			case R.id.share: {
                String sharedText = "";
                // With a track in the service, the text is its now-playing text, unless that is
                // empty or no_track, plus the current item's URL when it shows one. Otherwise the
                // playlist's current track is described. For example, with no service track and
                // current item "Song" by "Ann", the result is the listening_to text for "Song
                // (Ann)".
                if (audioService != null && audioService.hasTrack()) {
                    String metadataText = audioService.getNowPlayingText();
                    if (metadataText != null) {
                        if (metadataText.length() > 0
                                && !metadataText.equals(getString(R.string.no_track))) {
                            sharedText = getString(R.string.listening_to, metadataText);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.showsUrl()) {
                            if (sharedText.length() > 0) {
                                sharedText = sharedText + " ";
                            }
                            metadataText = currentItem.url;
                            sharedText = sharedText + metadataText;
                        }
                    }
                } else {
                    // describe the current track of the playlist (if we've got one)
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem currentTrack = playlist.getCurrentItem();
                            sharedText = buildNowPlayingText(currentTrack);
                        }
                    }
                } // audioService is inactive or not playing
                // An empty result falls back to the listening_to text with the app name.
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to,
							AppAppearance.getAppName(this, defaultAccent));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                startActivity(shareIntent);
				rc = true;
				break;
			}
		} // switch (optionItemId)
		if (rc) {
			return true;
		}
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	} // onOptionsItemSelected()

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved every time the activity leaves the foreground.
		savePlaybackPosition();
		retainingConfig = false;
	} // onPause()

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		// Fills dialog 2 from the trackInfo fields. Artist, album, year, stream info and
		// description each show their heading, rule and text only when the string is non-empty. An
		// empty title shows track_has_no_title.
		if (dialogId == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						titleText.setText(getString(R.string.track_has_no_title));
					} else {
						titleText.setText(trackInfoTitle);
					}
				}
				View labelView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				labelView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				labelView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				labelView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it happens after the new text has been laid
							// out.
							scrollView.post(new Runnable() {
								public void run() {
									// Scroll to the saved position
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} // trackInfoDescription has text to show
			} // showingTrackInfo && trackInfoView != null
		} // dialogId == 2 (track info display)
		else if (dialogId == 3) {
			// Dialog 3 starts the lookup that fills dialog 2. Live streams use LiveStreamInfoTask,
			// unless their URL is lastBadHtml, which goes straight to showTrackInfo with empty
			// stream info. Assets are read by AssetInfoTask and anything else by FileInfoTask on
			// the URL.
			final AudioItem audioItem = this.pendingTrackItem;
			if (audioItem != null) {
				String checkUrl = audioItem.url;
				boolean isShoutcast = audioItem.source.isLive();
				if (isShoutcast) {
					boolean requestInfo = isNewHtml(checkUrl);
					if (requestInfo) {
						pendingTrackItem = audioItem;
						LiveStreamInfoTask streamInfoTask = new LiveStreamInfoTask(
								new StreamResultCallback(this, audioItem));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{checkUrl});
						return;
                    } // requestInfo
					showTrackInfo(audioItem, StreamInfo.empty());
					return;
                } // isShoutcast
				pendingTrackItem = audioItem;
				TrackInfoResultCallback infoListener = new TrackInfoResultCallback(this, audioItem);
				if (audioItem.isAsset()) {
					AssetInfoTask trackTask = new AssetInfoTask(infoListener);
					trackInfoTask = trackTask;
					try {
						String fileName = audioItem.url;
						String audioFolder = playlist.folder;
						// For example, folder "music" and URL "a.mp3" open the asset
						// "music/a.mp3"; a null or empty folder opens "a.mp3" as it is.
						String assetPath = audioFolder != null && !"".equals(audioFolder)
								? audioFolder + "/" + fileName : fileName;
						trackTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException io) {
						io.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (mainHandler != null) {
							// Posted so the result dialog opens after onPrepareDialog returns,
							// with the item's own title and description only.
							mainHandler.post(new ShowTrackInfoRunnable(this, audioItem));
						}
						return;
					} // IOException
				} // asset
				FileInfoTask fileTask = new FileInfoTask(infoListener);
				trackInfoTask = fileTask;
				fileTask.execute(new String[]{audioItem.url});
				return;
			} // audioItem != null
			// Removing dialog 3 from inside its own prepare is deferred to the handler, so it runs
			// after showDialog completes, with a toast that no info was found.
			if (mainHandler != null) {
				mainHandler.post(new TrackInfoErrorRunnable(this));
			} // mainHandler != null
		} // dialogId == 3 (getting track info)
	} // onPrepareDialog()

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// check the sub menu items that match the current shuffle and repeat modes
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int subItemId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					subItemId = R.id.shuffle_mode_off;
				}
				else {
					subItemId = R.id.shuffle_mode_on;
				}
				MenuItem subItem =
						subMenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = this.loadRepeatMode();
				// Repeat defaults to the off item; only ONE_TRACK and ALL_TRACKS select another
				// item.
				int subItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						subItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subItemId = R.id.repeat_mode_all;
						break;
				}   // switch (repeatMode)
				MenuItem subItem =
						subMenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			} // subMenu != null
		} // repeatItem != null
		return super.onPrepareOptionsMenu(menu);
	} // onPrepareOptionsMenu()

	// switch on Request Code
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// The request codes are the menu types 1 to 3 passed to requestPermissions, and alarm
			// (3) becomes sound type 4. A denial or an empty result does nothing.
			case 1:
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					// Permission was not granted
				} else {
					// Permission was granted!
					setAsSound(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					// Permission was not granted
				} else {
					// Permission was granted!
					setAsSound(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					// Permission was not granted
				} else {
					// Permission was granted!
					setAsSound(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} // switch (requestCode)
		// The pending values are cleared after every request code, including codes passed on to
		// super.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	} // onRequestPermissionsResult()

	/** onRestart()
	 * reloads or re-expands an expandable playlist
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are refreshed. An expanded list is expanded again, a saved list is
		// reloaded with DAY_IN_MILLIS as max age, and any other status leaves the list alone.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio523706_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}   // playlistStatus == PlaylistStatus.EXPANDED)
			else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAgeMilliSecs = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMilliSecs);
			}
		} // playlistExpandable
	} // onRestart()

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	} // onRestoreInstanceState

	@Override
	protected void onResume() {
		super.onResume();
	} // onResume()

    @Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	} // onRetainCustomNonConfigurationInstance()

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
        // pendingTrackItem is saved only while it is set. onCreate treats its presence as track
        // info showing.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 shows; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // remember the scroll position
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    } // onSaveInstanceState()

	@Override
	protected void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the Audio Service
		if (!this.serviceBound && !bindRequested) {
			bindRequested = true;
			//so we don't do it again
			Intent intent =
					new Intent("com.fenvania.bestpopularsongs_fenvania.audio.action.START", null,
							this, AudioService.class
					);
			intent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection,
					BIND_AUTO_CREATE);
		}
		// Connect to the cache service too; it is unbound in onStop
		bindService(new Intent("com.fenvania.bestpopularsongs_fenvania.AudioCache.action.START", null,
				this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		// listen for broadcasts from the background services
		// that are sent using LocalBroadcastManager
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.fenvania.bestpopularsongs_fenvania.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.fenvania.bestpopularsongs_fenvania.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenvania.bestpopularsongs_fenvania.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenvania.bestpopularsongs_fenvania.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenvania.bestpopularsongs_fenvania.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcast.registerReceiver(audioReceiver,
						intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.fenvania.bestpopularsongs_fenvania.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.fenvania.bestpopularsongs_fenvania.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver,
						intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.fenvania.bestpopularsongs_fenvania.Audio523706.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction(
					"com.fenvania.bestpopularsongs_fenvania.Audio523706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.fenvania.bestpopularsongs_fenvania.Audio523706.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.fenvania.bestpopularsongs_fenvania.Audio523706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvania.bestpopularsongs_fenvania.Audio523706.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver,
						intentFilter);
			}
		} // playlistReceiver == null

		refreshPlayerUi();
	} // onStart()

    @Override
	protected void onStop() {
        super.onStop();
		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable &&
				!Audio523706_PlaylistManager.isSavingOrExpanding(this)) { // save the expanded list
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbind from the Audio Service, also while its connection is still pending
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// The cache connection is unbound every time, matching the bind made on every onStart.
		unbindService(cacheConnection);
		cacheService = null;
		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(
					audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(
					ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(
					playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views makes the next refreshPlayerUi and setTrackTitle look them up
		// again.
		trackTitleView = null;
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		seekBar = null;

		stopRefreshSpinner();
		// The blinking restarts when the service connects again in onStart.
		stopTitleBlink();
	} // onStop()

	@Override
	protected void onToolbarSwatchReady(int swatch, int accent) {
		// A swatch of -1 means none: the controls keep their background and only the icon colours
		// update. An accent of -1 falls back to the toolbar theme in applyThemeColors.
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout musicTab = (LinearLayout) findViewById(R.id.music_controls);
			if (musicTab != null) {
				musicTab.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accent);
    } // onToolbarSwatchReady()

	@Override
	protected void onUserLeaveHint() {
	} // onUserLeaveHint()

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	} // setContentView()

	/** isNewHtml()
	 * @return true if the address is not the last one that gave no stream info
	 */
	private boolean isNewHtml(String url) {
		// A null URL never counts as new.
		return url != null && !url.equals(lastBadHtml);
	} // isNewHtml()

	/** clearTrackInfo()
	 * the lookup is over: no task or track is pending any more
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingTrackItem = null;
	} // clearTrackInfo()

	/** resetTrackInfoState()
	 * a new track info dialog opens scrolled to the top
	 */
	void resetTrackInfoState() {
		trackInfoScrollY = 0;
	} // resetTrackInfoState()

	/** updateTrackInfoText()
	 * onPrepareDialog lays out the dialog's sections from the trackInfo
	 * fields when it is shown, so nothing is left to update here
	 */
	void updateTrackInfoText() {
	} // updateTrackInfoText()

	/** showTrackInfo()
	 * @param audioItem - the track to show
	 * @param info - information about the track for live streams
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
		// The pending lookup is cleared at once. The dialog swap is posted to the main handler, so
		// it runs on that thread after the caller returns.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
                public void run() {
					removeDialog(3); // hide the progress dialog
					String shoutcastInfo;
					// For example, item "Station" with song "Tune" gets a title of "Station", a
					// blank line, then "Tune". A status of 0 reads offline and any other value
					// online, followed by lines for current listeners, peak listeners, max
					// listeners and bitrate.
					if (info != null && info != StreamInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + eol
                                    + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        shoutcastInfo = getString(info.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline)
                                + eol
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners)
                                + eol
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + eol
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + eol
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } // stream info available
                    else {
                        trackInfoTitle = audioItem.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared, so dialog 2 hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					// A fresh result opens the dialog scrolled to the top.
					trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // display track info
                    isNewHtml(audioItem.url);
                } // run()
            }); // mainHandler.post()
        }
	} // showTrackInfo()

} // class Audio523706
