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

public class Audio523703 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean loggingEnabled = true;
	/**
	 * One helper shared by every instance; isParentReachable asks it, with the "material" key,
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper parentResolver = new AndromoActivity.NavigationHelper();
	
	/**
	 * -1 means not chosen; onCreate replaces it with AppAppearance.getDefaultTheme, and the share
	 * fallbacks pass it to AppAppearance.getAppName.
	 */
	int themeColor = -1;
	/**
	 * Set by onToolbarSwatchReady only when the swatch is not -1, and painted as the background of
	 * the music controls bar.
	 */
	private int toolbarSwatchColor;
	
	// Request codes for permission requests
	private int pendingRequestCode = -1;
	/**
	 * With pendingRequestCode it names the sound action waiting on a permission answer (1
	 * ringtone, 2 notification sound, 3 alarm sound) and the row it applies to. Both are -1 when
	 * nothing waits, and the answers to the dialogs and to the permission request set both back to
	 * -1.
	 */
	private int pendingTrackIndex = -1;
	
	/**
	 * Reread from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one already made
	 * instead of creating another.
	 */
	private Toast toast = null;
	/**
	 * Tint for the active controls and texts; applyThemeColor replaces this starting value with
	 * the swatch or toolbar text color.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Tint for the shuffle and repeat indicators when they are off; applyThemeColor derives it by
	 * blending the toolbar theme with accentColor.
	 */
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStart tests both so a bind still waiting for its connection is not issued a
	 * second time, and onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Each flag gates one context-menu entry and is tested again when that entry is chosen, so
	 * turning one off both hides the entry and ignores a selection of it.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Flipped by each blink tick; the tick shows the elapsed time when it is true and hides it
	 * when false.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity's fields on the UI thread, so runnables posted through it by the
	 * track-info paths run on that thread and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra, -1 for none. It is used once:
	 * whichever of onServiceConnected and refreshPlaylistView first finds both the playlist and
	 * the service set plays it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	
	// BroadcastReceivers and other handlers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * The three receivers are non-null exactly while registered: onStart creates and registers any
	 * that is null, and onStop unregisters each and sets it back to null.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set first thing in onCreate, before onStart registers receivers with it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The running cache sync, if any; syncCache cancels it before starting another, and onStop
	 * cancels and drops it.
	 */
	private CacheSyncTask cacheTask;
	
	/**
	 * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog; its
	 * scroll view supplies trackInfoScrollY when state is saved.
	 */
	View trackInfoView;
	/**
	 * Scroll offset of the description in dialog 2: onSaveInstanceState reads it from the view,
	 * onCreate restores it, onPrepareDialog applies it, and new details reset it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * These texts fill dialog 2; fillTrackInfo sets all of them, and they are saved and restored
	 * with the instance state so a recreated activity shows the same details.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched, or null. It survives recreation through instance
	 * state, where a restored value counts as track info being shown in onCreate.
	 */
	AudioItem trackInfoItem;
	/**
	 * Background fetch for trackInfoItem; cancelled by onDestroy and by cancelling dialog 3, and
	 * cleared by showTrackInfo and clearTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A live stream whose URL equals this is not queried by onPrepareDialog and gets
	 * StreamInfo.empty() at once. Kept across recreation under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable says the resource arrays describe a playlist the playlist
	 * manager has to build. Such a list is loaded, expanded, saved and refreshed through that
	 * service and gets a refresh action; otherwise onCreate builds the list directly from the
	 * arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is started once the playlist and the service are both present;
	 * onServiceConnected and refreshPlaylistView clear it after that chance.
	 */
	private boolean playFirstOnLoad;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	
	// RecyclerView
	protected RecyclerView recyclerView;
	/**
	 * Used to save the first fully visible row and to scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Only one of play and pause is visible at a time; updatePlayPauseButtons switches them.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	// UI elements
	private SeekBar seekBar;
	/**
	 * Looked up on first use by the set methods; trackTitleView and seekBar are dropped in onStop
	 * so the next use finds them again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Text last passed to setTrackTitle, kept even when no title view exists. It is compared with
	 * the no_track string to decide whether a new now-playing text may replace it, and it is saved
	 * with the instance state.
	 */
	private String statusText;
	/**
	 * True while dialog 2 shows details; its button and cancel clear it, and onPrepareDialog fills
	 * the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Set when the connection arrives and kept after a disconnect or unbind until onDestroy, so
	 * code tests this field for null rather than serviceBound.
	 */
	private AudioService audioService;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries the service in its service field; the uses below test
			// audioService for null in case get() yields none.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;
			// The controls are redrawn from the service before the playlist handoff below, so they
			// show its state even when it holds a different list.
			updatePlaybackUi();
			
			// If paused, start blinking
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// Three cases: the service has no list, so it is given ours; it holds a list
				// matching ours, so we take the service's instance and both sides share one object
				// and its current index; or it holds another list, which is left as it is. In the
				// first two, retries are reset and autostart is off.
				if (serviceList == null || serviceList.size() == 0) {
					// There is no playlist yet
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				} else if (playlist.matches(serviceList)) {
					playlist = serviceList;
					
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					
					// Refresh adapter
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				// A requested row wins over playFirstOnLoad; both are cleared so the request runs
				// only once.
				if (autoPlayTrack >= 0) {
					// Play specific track request
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnLoad = false;
				} else if (playFirstOnLoad) {
					playTrack(0);
					playFirstOnLoad = false;
				}
			}
			
			// Icons follow the stored choices, which getShuffleMode and getRepeatMode read from
			// preferences first.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag changes; audioService keeps pointing at the old instance.
			serviceBound = false;
		}
	};
	
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;
			
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio523703_cache.dat");
			// Run last, once audioCacheService is set, since CacheSyncTask changes nothing while
			// that field is null.
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			metadataTask = null;
		}
	};
	
	/**
	 * Each tick of the timer toggles the elapsed time's visibility, which is the blinking shown
	 * while paused; stopBlinking stops it and leaves the time visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// The view is looked up lazily, so ticks before the first lookup do nothing.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}
	});
	
	/**
	 * Refresh action whose expanded view shows progress; null when the menu is not built yet or
	 * has no refresh action.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress was asked for before the menu existed; onCreateOptionsMenu starts it then,
	 * and it is saved with the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	
	private AudioCacheController metadataTask;
	
	/**
	 * Moves the seek bar and elapsed time from the service every second and reposts itself only
	 * while the service is playing. It stops by itself when playback stops or after onStop drops
	 * seekBar. A position of -1 shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Tints every player control. -1 asks for the toolbar theme's text color; if no toolbar theme
	 * resolves, accentColor keeps its previous value. inactiveColor starts equal to the accent and
	 * becomes a blend of the toolbar theme with the accent when one resolves. Views missing from
	 * the layout are skipped.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			// Automatic (derive the color from the toolbar theme)
			int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeAttrs.getTextColor(ThemeAttrs.resolveTheme(this, toolbarTheme));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		inactiveColor = accentColor;
		int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeAttrs.blendColor(ThemeAttrs.resolveTheme(this, toolbarTheme), accentColor);
		}
		ImageView playView = (ImageView) this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		TextView currentView = (TextView) this.findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(accentColor);
		}
		ImageView prevView = (ImageView) this.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) this.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) this.findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(accentColor);
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to audio service
		if (! serviceBound && ! serviceBinding) {
			// The START action with PLAYER_TYPE 0 goes with the bind; BIND_AUTO_CREATE creates the
			// service if it is not running, and serviceBinding blocks a second bind until onStop.
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.fenvania.bestpopularsongs_fenvania.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (! cacheBound) {
			// onStop resets cacheBound, so the cache service is bound again on each start, and its
			// onServiceConnected starts a cache sync.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			// Registered on LocalBroadcastManager, so these filters only receive broadcasts sent
			// through it inside this process.
			IntentFilter filter = new IntentFilter("com.fenvania.bestpopularsongs_fenvania.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvania.bestpopularsongs_fenvania.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvania.bestpopularsongs_fenvania.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvania.bestpopularsongs_fenvania.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvania.bestpopularsongs_fenvania.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvania.bestpopularsongs_fenvania.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvania.bestpopularsongs_fenvania.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvania.bestpopularsongs_fenvania.Audio523703.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvania.bestpopularsongs_fenvania.Audio523703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvania.bestpopularsongs_fenvania.Audio523703.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvania.bestpopularsongs_fenvania.Audio523703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvania.bestpopularsongs_fenvania.Audio523703.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Draws the controls from whatever service reference remains from an earlier start;
		// onServiceConnected draws them again when the new connection arrives.
		updatePlaybackUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Save playlist to file (if it is expandable but hasn't been saved yet)
		if (playlistExpandable && ! Audio523703_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is already saving or expanding, so this save does not
			// overlap its running work.
			savePlaylistToFile();
		}
		
		// Cancelled before the cache service is unbound, so the task, which checks isCancelled per
		// row, stops touching it.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound || serviceBinding) {
			// Both binding flags are reset so the next onStart binds again. A binding still
			// waiting for its connection is released too.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// onStart always binds it, connected yet or not
		unbindService(cacheConnection);
		cacheBound = false;
		
		// Unregister receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Dropped so the next updatePlaybackUi and setTrackTitle find them again in the current
		// layout; with seekBar null, progressUpdater stops reposting.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
		// The blinking restarts when the service connects again in onStart.
		stopBlinking();
	}
	
	@Override
	protected void onDestroy() {
		// A running detail fetch is cancelled here and the service reference dropped before the
		// base class tears down.
		if (trackInfoTask != null) {
			// Cancel the task
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the radio item matching the stored shuffle mode and the one
		// matching the stored repeat mode are checked, so the menu reflects changes made through
		// the indicator buttons.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				int itemId;
				
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				// OFF keeps this default.
				int itemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case OFF:			break;
				case ONE_TRACK:		itemId = R.id.repeat_mode_single;	break;
				case ALL_TRACKS:	itemId = R.id.repeat_mode_all;		break;
				}
				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, int itemPosition) {
		// Each entry's item id carries the row position and its group id the action: 6 track info,
		// 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected reads
		// the same pair back. A row outside the list gets no entries.
		if (playlist != null && playlist.hasIndex(itemPosition)) {
			AudioItem item = playlist.getItem(itemPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item.
				menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone needs telephony; notification and alarm sounds do not.
			if (ringtoneMenuEnabled && hasCellularPhone()) {
				menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		// The item id is the row position stored when the menu was built.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			// Track info: the item is stored and progress dialog 3 shown; onPrepareDialog for id 3
			// then starts the fetch for trackInfoItem.
			case 6: {
				// Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.source.isLive();
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
			} break;
			// Groups 1 to 3 first check write-settings access and then, inside
			// requestWriteAndSave, the storage permission. They return true at once because the
			// outcome arrives later, in onActivityResult or onRequestPermissionsResult.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestWriteAndSave(1, position);
					} else {
						requestWriteSettingsAccess(1, position);
					}
					return true;
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestWriteAndSave(2, position);
					} else {
						requestWriteSettingsAccess(2, position);
					}
					return true;
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestWriteAndSave(3, position);
					} else {
						requestWriteSettingsAccess(3, position);
					}
					return true;
				}
				break;
			// Share: the row's description goes into a text/plain ACTION_SEND intent; a missing
			// playlist or item shows a toast instead and starts nothing.
			case 4: {
				if (shareMenuEnabled) {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							String content = describeItem(audioItem);
							if (content.length() == 0) {
								content = getString(R.string.listening_to, AppAppearance.getAppName(this, themeColor));
							}
							// Create the text message with a string
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, content);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) {
						// Start the share activity
						startActivity(intent);
						return true;
					}
				}
			} break;
			// Download and play: a PLAY intent for the row is wrapped in a PendingIntent and
			// handed to the downloader as its autoplay intent, either through the bound cache
			// service or, without one, through a DOWNLOAD intent to AudioCacheService. Only
			// downloadable items that are not live streams are used.
			case 11: {
				// Download and play
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.source.isLive()) {
						// PendingIntent.getService treats intents that differ only in extras as
						// one and, with flags 0, returns an existing match unchanged, so the
						// request code is what keeps one download's play intent and its
						// TRACK_INDEX apart from another's.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String title = audioItem.title;
						
						Intent audioIntent = new Intent("com.fenvania.bestpopularsongs_fenvania.audio.action.PLAY", null, this, AudioService.class);
						audioIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.TRACK_INDEX", position);
						audioIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							audioIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						audioIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.PLAYLIST_MANAGER_PREFIX", Audio523703_PlaylistManager.getActionPrefix());
						if (title != null && ! title.isEmpty()) {
							audioIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.TITLE", title);
						}
						
						// Pass along an intent that reloads the playlist
						Intent loadIntent = Audio523703_PlaylistManager.loadIntent(this, "Audio523703_playlist.json");
						// The play intent also carries a PendingIntent for loading
						// Audio523703_playlist.json through the playlist manager.
						audioIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, true, pendingIntent);
							} else {
								Intent downloaderIntent = new Intent("com.fenvania.bestpopularsongs_fenvania.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloaderIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.FROM_URI", audioItem.url);
								downloaderIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.AUTOPLAY", true);
								downloaderIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloaderIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
			} break;
			// Queue download: the same downloadability test as group 11, but the DOWNLOAD intent
			// sets AUTOPLAY false and carries no play intent.
			case 12: {
				// Queue download
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.url);
						} else {
							Intent downloaderIntent = new Intent("com.fenvania.bestpopularsongs_fenvania.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloaderIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.FROM_URI", audioItem.url);
							downloaderIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.AUTOPLAY", false);
							startService(downloaderIntent);
						}
					}
				}
			} break;
			// Cancel download works only through a bound cache service; without one nothing is
			// sent.
			case 13: {
				// Cancel download
				if (this.playlist != null && audioCacheService != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
			} break;
			// Groups 14 and 15 both play the row.
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16: {
				// Pause
				if (audioService != null && playlist != null) {
					boolean isPlayingTrack = false;
					// Pause is sent only when the service holds this playlist and the position is
					// the current one.
					if (playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrent(position)) {
							isPlayingTrack = true;
						}
					}
					if (isPlayingTrack) {
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
						return true;
					}
				}
			} break;
			case 17: {
				// Stop
				if (audioService != null && playlist != null) {
					boolean isPlayingTrack = false;
					// Stop is sent only when the service holds this playlist and the position is
					// the current one.
					if (playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrent(position)) {
							isPlayingTrack = true;
						}
					}
					if (isPlayingTrack) {
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
						return true;
					}
				}
			} break;
			case 18: {
				// Reset position
				if (audioService != null && playlist != null) {
					boolean updated = false;
					// If the service plays this row, both the player position and the cached
					// progress are reset. Otherwise only the cache record is reset, and only if
					// the cache service is bound.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getPathAt(position), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getPathAt(position), 0);
						updated = true;
					}
					// Rows are redrawn so the reset progress shows in them.
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
			} break;
			// Delete cached file goes through the bound cache service or, without one, through a
			// DELETE intent to AudioCacheService.
			case 19: {
				// Delete cached file
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.url);
						} else {
							Intent downloaderIntent = new Intent("com.fenvania.bestpopularsongs_fenvania.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							downloaderIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.FROM_URI", audioItem.url);
							startService(downloaderIntent);
						}
						return true;
					}
				}
			} break;
			default:
				return super.onContextItemSelected(item);
			}
			// A handled group that leaves its case through break also answers true here, even when
			// its checks found nothing to do.
			return true;
		}
		
		// Items with id -1 go to the base class.
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Stores the pending action, then offers the system's write-settings screen with request code
	 * 50; onActivityResult picks the chain up from there. Choosing cancel or dismissing the dialog
	 * clears the pending pair.
	 */
	private void requestWriteSettingsAccess(final int returnRequestCode, final int position) {
		pendingRequestCode = returnRequestCode;
		pendingTrackIndex = position;
		
		this.showConfirmDialog(
			this.getString(R.string.write_settings_permission_request)
			, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI makes the settings screen open on this app's own entry.
						intent.setData(Uri.parse("package:com.fenvania.bestpopularsongs_fenvania"));
						startActivityForResult(intent, 50);
						return;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
					}
				}
			}
			, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}
	
	/** Asks for the storage permission if needed, otherwise starts setting the sound */
	private void requestWriteAndSave(final int returnRequestCode, final int position) {
		// Stored first because the permission answer arrives later in onRequestPermissionsResult,
		// which takes the row from pendingTrackIndex.
		pendingRequestCode = returnRequestCode;
		pendingTrackIndex = position;
		
		// WRITE_EXTERNAL_STORAGE is checked before SetRingtoneService is started; when it is
		// granted the service starts at once and the pair is cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED
			) {
			// When Android says a rationale should be shown, the user sees the explanation first
			// and the request is made only after OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain the reason first, then ask for permission
				this.showConfirmDialog(
					this.getString(R.string.file_save_permission_request)
					, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode, 1 to 3, is the permission request code, so
								// onRequestPermissionsResult maps it back to the sound type.
								ActivityCompat.requestPermissions(
									Audio523703.this
									, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
									, pendingRequestCode
								);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
							}
						}
					}
					, new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			} else {
				// Else ask for permission directly
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, returnRequestCode);
			}
		} else {
			// Request code to sound type: 1 ringtone, 2 notification, 3 alarm; other codes start
			// nothing.
			switch (returnRequestCode) {
			case 1:		startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);	break;
			case 2:		startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);	break;
			case 3:		startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);	break;
			}
			
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Requires mounted external storage, a valid index and a non-live item, and telephony for
	 * TYPE_RINGTONE. Each failure shows a toast instead.
	 */
	private void startSetRingtoneService(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.hasIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (! audioItem.source.isLive()) {
						// Only TYPE_RINGTONE needs telephony; notification and alarm sounds are
						// set on devices without a phone.
						if (hasCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.SetRingtoneService.AUDIO_ITEM", audioItem);
							ringtoneIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							this.startService(ringtoneIntent);
						} else {
							// No phone, so no ringtone
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						// Live streams can't be used as ringtone/notification sound/alarm sound
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid here. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameId;
		switch (ringtoneType) {
		// A default label placed first still matches only values no case names, the same as if
		// written last, so the three valid types reach their cases.
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		}
		return getString(nameId);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the pending action number, 1 to 3. An empty grantResults, as when
		// the request is interrupted, counts as refused.
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// The row comes from pendingTrackIndex, stored when the request was made.
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
		} break;
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
		} break;
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
		} break;
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} break;
		}
		// Cleared for every code, including those passed to the base class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the write-settings screen opened by requestWriteSettingsAccess. If access was
		// granted, requestWriteAndSave continues with the storage permission for the stored action
		// and row; otherwise the pending pair is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestWriteAndSave(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Both buttons share onClick, which tells them apart by which; onCancel covers a dismissal
	 * without a button, such as back.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, onClick)
			.setNegativeButton(android.R.string.cancel, onClick)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}
	
	/**
	 * Settings.System.canWrite exists from API 23 (M); before that no runtime grant is needed, so
	 * true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	private boolean hasCellularPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone, so only PHONE_TYPE_NONE removes the
		// ringtone entry.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Expands the refresh item's action view to show progress. Before the menu exists,
	 * startProgressWhenReady is set instead and onCreateOptionsMenu calls this again.
	 */
	private void startRefreshProgress() {
		boolean needRefresh = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needRefresh = false;
		}
		startProgressWhenReady = needRefresh;
	}
	
	/**
	 * Collapses the progress view and forgets any deferred start.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Redraws seek bar, times, title and play/pause from the service. With the service holding our
	 * playlist, the bar is enabled, sized to the track's duration and a one-second progress loop
	 * started while playing; otherwise everything shows an idle no_track state, blinking stops and
	 * rows are redrawn. Nothing happens when the layout has no seek bar.
	 */
	private void updatePlaybackUi() {
		// Find UI components as needed
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				this.seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					this.seekBar.setMax(duration);
					// The now-playing text replaces the title only when no title view is cached,
					// no title is known, or it reads no_track, so a message set earlier can stay.
					if (trackTitleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						// in place of any update already posted, so one loop runs at a time
						this.seekBar.removeCallbacks(progressUpdater);
						this.seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					// There is no track
					this.seekBar.setProgress(0);
				}
				
				// Listen to updates
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// fromUser is false for the setProgress calls made by progressUpdater and
						// the receivers, so only a drag seeks the player; without this test every
						// tick would seek to where playback already is.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
					
				});
				
				// isPlaying is combined with isPlayingPlaylist inside, so pause shows only for our
				// own list.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// There is no track
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(this.getString(R.string.no_track));
				stopBlinking();
				
				// Rows are redrawn to match the idle state.
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Repeat and shuffle choices live in this named file, apart from getPreferences, which holds
	 * the scroll position and the last playback state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.fenvania.bestpopularsongs_fenvania.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * The stored name wins and defaults to OFF when unset. Enum.valueOf throws
	 * IllegalArgumentException on a name that is not a RepeatMode constant and never returns null,
	 * so the playlist, service and OFF fallbacks run only when prefs is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				// Ask audio service
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Applies the mode to the service and our playlist, redraws the icon, stores the name with a
	 * synchronous commit and shows the toast when one is given; the options menu passes null for
	 * no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIcon(repeatMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		// Show toast confirmation
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Same scheme as getRepeatMode: the stored name wins, SEQUENTIAL when unset, and the fallbacks
	 * apply only when prefs is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				// Ask audio service
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Our playlist is reordered first when shuffling. The service's list gets the same mode and is
	 * shuffled too, unless playlist is set and hasSameOrder reports the same order. The icon,
	 * preference and optional toast follow as in setRepeatMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// Set new mode
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || ! serviceList.hasSameOrder(playlist)) {
					// Shuffle the service's list unless it already matches ours
					serviceList.shuffle();
				}
			}
		}
		
		updateShuffleIcon(shuffleMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		// Show toast confirmation
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Stores in the activity's own preferences the first fully visible row, for
	 * refreshPlaylistView to scroll back to, and, with a playlist, its playback state name and
	 * current index.
	 */
	private void savePlaylistState() {
		// Remember last scroll position
		if (this.layoutManager != null) {
			// NO_POSITION, as with an empty list, is stored as row 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Saved on every pause so the scroll position survives leaving the screen.
		savePlaylistState();
		
		retainingInstance = false;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are refreshed on restart. EXPANDED expands again. SAVED
		// reloads the file with a maximum age of one day. A PLAYLIST_NOT_LOADED reply
		// makes the receiver expand instead.
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Audio523703_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The open detail request is kept so onCreate can count it as track info being shown.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		// The keys written here are the ones onCreate reads back.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// Read from the live view now, since dialog 2's view is rebuilt after
					// recreation and onPrepareDialog scrolls the new one to this offset.
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio523703_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextTitleColor) {
		// -1 means no swatch: the bar keeps its color, but the text color is still applied below.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout musicBar = (LinearLayout) findViewById(R.id.music_controls);
			if (musicBar != null) {
				musicBar.setBackgroundColor(toolbarSwatchColor);
			}
		}
		
		// A -1 text color makes applyThemeColor fall back to the toolbar theme.
		applyThemeColor(swatchTextTitleColor);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the toolbar with its icon when showShareAction is set, and
		// removed otherwise.
		if (this.showShareAction) {
			// Configure the share action item
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// Configure the refresh action item
		if (needRefreshAction) {
			// Kept only for expandable playlists; a progress request made before the menu existed
			// starts now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class gets the inflater and false along with the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode = null;
		Playlist.RepeatMode repeatMode = null;
		switch (id) {
		case R.id.goto_current_track :
			// Go to current track only shows a toast here.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop: {
			if (audioService != null) {
				// Tell it to stop
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		} break;
		case R.id.share: {
			// Share text: with a service track, listening_to around the now-playing text plus the
			// item's URL when it shows one; otherwise the playlist's current item through
			// describeItem; and when nothing results, listening_to around the app name. Example:
			// now playing "Song" on a URL-showing item gives listening_to("Song"), a space, then
			// the URL.
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(this.getString(R.string.no_track))) {
					text = this.getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.showsUrl()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + currentItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeItem(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppAppearance.getAppName(this, themeColor));
			}
			
			// Create the text message with a string
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			
			// Start the share activity
			startActivity(sendIntent);
			handled = true;
		} break;
		case R.id.refresh: {
			// Remember last scroll position
			this.savePlaylistState();
			
			// The scroll position is saved first so the rebuilt list can return to it; the
			// PLAYLIST_EXPANDED broadcast later stops the progress started inside.
			this.expandPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} break;
		case R.id.shuffle_mode_off :
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			// Fall through to shuffle_mode_on
		case R.id.shuffle_mode_on :
			// Reached with null only from shuffle_mode_on, since the off case fills it before
			// falling through.
			if (shuffleMode == null) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			}
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.repeat_mode_off :
			repeatMode = Playlist.RepeatMode.OFF;
			break;
		case R.id.repeat_mode_single :
			repeatMode = Playlist.RepeatMode.ONE_TRACK;
			break;
		case R.id.repeat_mode_all :
			repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			break;
		}
		// Repeat changes apply only with a playlist; otherwise handled stays false and the base
		// class is asked. Shuffle items also leave handled false after setShuffleMode.
		if (repeatMode != null && playlist != null) {
			setRepeatMode(repeatMode, null);
			handled = true;
		}
		if (! handled) {
			// Just in case it's handled in the super class
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}
	
	/**
	 * Asks the playlist manager to load Audio523703_playlist.json with ttl as MAX_AGE_MILLISECS;
	 * the answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
	 * receiver expand the list.
	 */
	private void loadPlaylist(long ttl) {
		Intent intent = new Intent("com.fenvania.bestpopularsongs_fenvania.Audio523703.PlaylistManager.action.LOAD", null, this, Audio523703_PlaylistManager.class);
		intent.putExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.FILENAME", "Audio523703_playlist.json");
		intent.putExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
		startService(intent);
	}
	
	/**
	 * Binds the current playlist to the list, then starts a cache sync, restores the scroll
	 * position and handles a pending autoplay. The adapter is created on the first call and only
	 * handed the new playlist after that.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		
		// Setup the list view
		if (this.recyclerView.getAdapter() == null) {
			int textResId = R.layout.audio_list_row_audio523703;
			PlaylistAdapter audioArrayAdapter = new PlaylistAdapter(this, this, this, this.playlist, textResId);
			recyclerView.setAdapter(audioArrayAdapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		syncCache();
		
		// Get shared prefs object
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scroll to last scroll item
			int index = prefs.getInt("listIndex", 0);
			// Row saved by savePlaylistState, 0 when none.
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		
		// Auto-play track, if requested
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.matches(audioService.getPlaylist());
				// Java binds && tighter than ||, so this reads isStopped() || (isPaused() &&
				// !isSame). A stopped service always gets the requested track. A paused one gets
				// it only when it holds another playlist.
				if (audioService.isStopped() || audioService.isPaused() && ! isSame) {
					// Start playing the requested track
					playTrack(autoPlayTrack);
				}
				// Cleared whether or not it played, so a later refresh never replays it.
				autoPlayTrack = -1;
			} else {
				// Without a pending request or playFirstOnLoad nothing more is done.
				if (! playFirstOnLoad) {
					return;
				}
				boolean isSame = playlist.matches(audioService.getPlaylist());
				// Same grouping as above: a stopped service always starts track 0, while a paused
				// one does so only when it holds another playlist.
				if (audioService.isStopped() || audioService.isPaused() && ! isSame) {
					playTrack(0);
				}
			}
			playFirstOnLoad = false;
		}
	}
	
	/**
	 * Hands the playlist manager a template playlist through its static setCurrentPlaylist and an
	 * EXPAND intent naming the resource arrays and the file to save to. The result returns as
	 * PLAYLIST_EXPANDED, whose handling installs it and stops the progress started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.fenvania.bestpopularsongs_fenvania.Audio523703.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio523703_PlaylistManager.class);
		// Use this playlist as a parameter
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio523703/playlist_963426_794747_523703";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		// Same path and id as the list built directly in onCreate.
		builder.id = this.getClass().getName();
		Audio523703_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.FILES_RES_ID", R.array.Audio523703_track_files);
		intent.putExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio523703_track_titles);
		intent.putExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio523703_track_descriptions);
		intent.putExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio523703_track_types);
		intent.putExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.FILENAME", "Audio523703_playlist.json");
		intent.putExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// Show progress
		this.startRefreshProgress();
	}
	
	// Show initial playlist
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		
		// Needed before onStart registers receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio523703_activity_title);
		
		// Layout/initialize controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout is inflated in the stub's place; with NO_ID as inflated id, the
		// inflated root keeps the id set in its own layout.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		// Setup RecyclerView
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		
		// Get theme color
		if (themeColor == -1) {
			themeColor = AppAppearance.getDefaultTheme(this);
		}
		
		// True when dialog 2 was showing or a detail fetch was open at recreation; it makes the
		// playlist load use a max age of 0.
		boolean restoringTrackInfo = false;
		if (savedState != null) {
			restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedState.getString("StatusText");
			// A saved title is shown at once, before the service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		
		// Get autoplay track index, if supplied
		Intent intent = this.getIntent();
		if (intent != null) {
			// -1 when the intent has no AutoPlayTrack extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstOnLoad = false;
		
		// If we don't have a stored playlist, load or build one
		boolean hasPlaylist = Audio523703_PlaylistManager.isLoadingOrExpanding(this);
		// While the manager is already loading or expanding, no new request is made; its broadcast
		// delivers the list.
		if (! hasPlaylist) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio523703_track_types, R.array.Audio523703_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// Load playlist asynchronously
				long cutoffAge = DateUtils.DAY_IN_MILLIS;
				// 0 replaces the one-day max age when track info is being restored.
				if (showingTrackInfo || restoringTrackInfo) {
					cutoffAge = 0L;
				}
				loadPlaylist(cutoffAge);
			} else {
				// Create the playlist object
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// A list that needs no expansion is built at once from the four resource arrays,
				// with the stored shuffle and repeat modes, and shown.
				builder.path = "Audio523703/playlist_963426_794747_523703";
				builder = builder.withResources(
					this
					, R.array.Audio523703_track_files
					, R.array.Audio523703_track_titles
					, R.array.Audio523703_track_descriptions
					, R.array.Audio523703_track_types
				);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.id = this.getClass().getName();
				playlist = builder.build();
				
				// Refresh RecyclerView
				refreshPlaylistView();
			}
		} else {
			if (savedState == null) {
				// On a fresh start expandability is worked out here; after recreation the saved
				// flags are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio523703_track_types, R.array.Audio523703_track_files);
			}
			// Progress is shown again for an expansion that is still running.
			if (Audio523703_PlaylistManager.isExpanding(this)) {
				this.startRefreshProgress();
			}
		}
		
		// Change the stream when the volume keys are pressed
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// Automatic colors until onToolbarSwatchReady supplies a text color.
		applyThemeColor(-1);
	}
	
	/**
	 * statusText is updated even when the layout has no title view, so later checks and saved
	 * state still see it.
	 */
	private void setTrackTitle(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}
	
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
	
	private void setTotalTime(String formattedTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(formattedTime);
		}
	}
	
	/**
	 * SEQUENTIAL and unknown modes show the plain shuffle icon in inactiveColor; SHUFFLE keeps the
	 * current icon and tints it accentColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			int fill;
			switch (mode) {
			case SEQUENTIAL :
				indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				fill = inactiveColor;
				break;
			case SHUFFLE:
				fill = accentColor;
				break;
			default:
				indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicatorShuffle.setColorFilter(fill, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * OFF shows the repeat icon in inactiveColor, ONE_TRACK the repeat-one icon and ALL_TRACKS the
	 * repeat icon, both ending in accentColor; unknown modes get the inactive repeat icon.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			int fill;
			switch (mode) {
			case OFF:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				fill = inactiveColor;
				break;
			case ONE_TRACK:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				fill = accentColor;
				break;
			case ALL_TRACKS:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
				fill = accentColor;
				break;
			default:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicatorRepeat.setColorFilter(fill, PorterDuff.Mode.SRC_IN);
		}
	}
	
	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Marks the row current in our playlist, hands the playlist to the service and sends PLAY with
	 * the row index. If the service is not bound yet it is bound with the same intent and the UI
	 * waits for onServiceConnected; otherwise the controls are redrawn at once. With no item at
	 * that row or no service, only the index changes.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			// Put playlist in service
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoStart(false);
			
			// Tell service to play this track
			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.TRACK_INDEX", position);
			
			startService(audioIntent);
			
			// Dropped so the next title update looks the view up again.
			trackTitleView = null;
			
			// Bind to service
			if (! serviceBound) {
				serviceBinding = true;
				bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}
	
	/**
	 * Leaves the elapsed time visible, since stopping mid-blink could leave it hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * True only when the service holds a list matching ours; broadcasts for another list are
	 * ignored and the prev and next buttons then move only our own list.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	/** Brings the cache records of the list's tracks in line with the files and the player. */
	private void syncCache() {
		// Only one sync runs at a time.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		// Set before execute, since doInBackground reads the activity's fields.
		cacheTask.activity = this;
		cacheTask.execute();
	}
	
	/**
	 * True when the cache service is bound, the name is non-empty and a file exists at the cache
	 * service's path for it.
	 */
	private boolean hasCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}
	
	/**
	 * Hands the playlist to the manager through its static setCurrentPlaylist and asks it to write
	 * Audio523703_playlist.json.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.fenvania.bestpopularsongs_fenvania.Audio523703.PlaylistManager.action.SAVE", null, this, Audio523703_PlaylistManager.class);
		intent.putExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.FILENAME", "Audio523703_playlist.json");
		Audio523703_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	
	/** Hands a newly loaded playlist to the audio service, keeping the current track where possible */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Leaves the service alone when it holds a different object that does not match the new
		// list. When it holds a matching one, the current index is carried over: the service
		// list's index is kept if it points at the playing item, else the playing item is looked
		// up in the new list by item and then by URL. Example: index 4 holding the playing item
		// gives the new list index 4; index -1 with the item at 6 in the new list gives 6.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.syncState();
				if (! serviceList.isSameAs(playlist)) {
					if (! serviceList.matches(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					if (index == -1 || ! AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(current.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.hasIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copied in both the same-object and the matching case.
				newPlaylist.playbackState = audioService.getState();
			}
			// A service without a list gets the new one directly.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}
	
	private void updatePlayPauseButtons(boolean isActive) {
		// Pause shows only while isActive and the service holds our list; any other case shows
		// play.
		boolean isPlaying = isActive && isPlayingPlaylist();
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
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			switch (id) {
			// Play hands our playlist to the service and sends PLAY at the playlist's current
			// index, 0 without a playlist.
			case R.id.play: {
				if (audioService != null) {
					// Put playlist in service
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int position = 0;
					if (playlist != null) {
						position = playlist.getCurrentIndex();
					}
					audioIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.TRACK_INDEX", position);
					audioIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.PLAYER_TYPE", 0);
					
					startService(audioIntent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			} break;
			case R.id.pause: {
				if (audioService != null) {
					Intent intentService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intentService);
				}
			} break;
			case R.id.stop: {
				if (audioService != null) {
					// Tell it to stop
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} break;
			case R.id.prev: {
				// With the service on our list the player moves; otherwise only our list's current
				// row moves and the rows are redrawn.
				if (this.isPlayingPlaylist()) {
					Intent intentPrev = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intentPrev);
				} else {
					if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} break;
			case R.id.next: {
				if (isPlayingPlaylist()) {
					Intent intentNext = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intentNext);
				} else {
					if (this.playlist != null) {
						this.playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} break;
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns shuffle
			// off.
			case R.id.indicator_shuffle: {
				Playlist.ShuffleMode mode = this.getShuffleMode();
				switch (mode) {
				case SEQUENTIAL:
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE
							, this.getString(R.string.audio_shuffle_is_on));
					break;
				default:
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL
							, this.getString(R.string.audio_shuffle_is_off));
					break;
				}
			} break;
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, confirming each step with a
			// toast.
			case R.id.indicator_repeat: {
				Playlist.RepeatMode mode = this.getRepeatMode();
				switch (mode) {
				case OFF:			this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK	, this.getString(R.string.repeating_current_song));	break;
				case ONE_TRACK:		this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS	, this.getString(R.string.repeating_all_songs));	break;
				case ALL_TRACKS:	this.setRepeatMode(Playlist.RepeatMode.OFF			, this.getString(R.string.repeat_is_off));			break;
				}
			} break;
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: the one for an id is built here once and reused, with onPrepareDialog
		// run before each show, until removeDialog discards it. Id 2 shows details, id 3 progress
		// while they are fetched.
		switch (id) {
		case 2: {
			// Track info
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Closing clears the flag, so onPrepareDialog and the saved state no longer
					// treat the details as shown.
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			
			return builder.create();
		}
		case 3: {
			// Getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress stops the fetch and discards dialog 3, so the next
					// request builds it again.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			if (! showingTrackInfo) {
				return;
			}
			if (trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title = trackInfoTitle;
					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}
					titleText.setText(title);
				}
				
				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistRule = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section, heading, rule and text, is shown only when its text is non-empty;
				// fillTrackInfo empties artist, album and year, so after it those sections are
				// hidden.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.VISIBLE);
					}
					if (artistRule != null) {
						artistRule.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.GONE);
					}
					if (artistRule != null) {
						artistRule.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumRule = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.VISIBLE);
					}
					if (albumRule != null) {
						albumRule.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.GONE);
					}
					if (albumRule != null) {
						albumRule.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				
				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearRule = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.VISIBLE);
					}
					if (yearRule != null) {
						yearRule.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.GONE);
					}
					if (yearRule != null) {
						yearRule.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.VISIBLE);
					}
					if (shoutcastRule != null) {
						shoutcastRule.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.GONE);
					}
					if (shoutcastRule != null) {
						shoutcastRule.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionRule = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.VISIBLE);
					}
					if (descriptionRule != null) {
						descriptionRule.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so it runs after layout; a ScrollView clamps scrollTo to its
							// content, which may not be measured yet when the new text is set.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.GONE);
					}
					if (descriptionRule != null) {
						descriptionRule.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Progress dialog: starts the fetch for trackInfoItem. Live streams are queried for
			// stream information, assets are read through a file descriptor, other tracks by URL,
			// and each task reports to a listener built for the track.
			AudioItem track = trackInfoItem;
			// Without a request, Audio523703InfoErrorRunnable is posted instead of starting a fetch.
			if (track == null) {
				if (handler != null) {
					handler.post(new Audio523703InfoErrorRunnable(this));
				}
				return;
			}
			
			if (track.source.isLive()) {
				// Live streams: read the stream's metadata
				if (isNewHtml(track.url)) {
					trackInfoItem = track;
					Audio523703StreamInfoListener tracklistener = new Audio523703StreamInfoListener(this, track);
					LiveStreamInfoTask infoTask = new LiveStreamInfoTask(tracklistener);
					trackInfoTask = infoTask;
					infoTask.execute(new String[]{track.url});
				} else {
					// A stream that failed before gets empty info, which still shows its title and
					// description.
					showTrackInfo(track, StreamInfo.empty());
				}
				return;
			}
			
			trackInfoItem = track;
			Audio523703DetailsListener tracklistener = new Audio523703DetailsListener(this, track);
			if (track.isAsset()) {
				// Read track info in the background
				AssetInfoTask infoTask = new AssetInfoTask(tracklistener);
				trackInfoTask = infoTask;
				try {
					// The asset path is the URL under the playlist folder when one is set; for
					// example folder "music" and URL "a.mp3" give "music/a.mp3".
					String path = track.url;
					String folder = playlist.folder;
					if (folder != null && ! "".equals(folder)) {
						path = folder + "/" + path;
					}
					// openFd throws IOException when the asset cannot be opened this way, for
					// example when it is missing or stored compressed.
					AssetFileDescriptor afd = getAssets().openFd(path);
					infoTask.execute(new AssetFileDescriptor[]{afd});
				} catch (IOException e) {
					e.printStackTrace();
					
					// If the asset can't be opened, the request is dropped and
					// Audio523703NoDetailsRunnable is posted.
					trackInfoTask = null;
					trackInfoItem = null;
					if (handler != null) {
						handler.post(new Audio523703NoDetailsRunnable(this, track));
					}
				}
			} else {
				// Read track info in the background
				FileInfoTask infoTask = new FileInfoTask(tracklistener);
				trackInfoTask = infoTask;
				infoTask.execute(new String[]{track.url});
			}
		}
	}
	
	/**
	 * Fills the dialog 2 texts. With stream info, the title gains the song title below a blank
	 * line and the stream text lists status, current and unique listeners, peak, maximum and
	 * bitrate; otherwise only title and description are set. Artist, album and year are emptied in
	 * every case so values of an earlier track do not show.
	 */
	private void fillTrackInfo(AudioItem track, StreamInfo info) {
		String shoutcastInfo;
		// Compared by reference with what StreamInfo.empty() returns.
		if (info != null && info != StreamInfo.empty()) {
			StringBuilder sb = new StringBuilder();
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = track.title + newline + newline + info.getSongTitle();
			} else {
				trackInfoTitle = track.title;
			}
			// A status of 0 reads offline, any other value online.
			sb
				.append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
				.append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newline)
				.append(this.getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline)
				.append(this.getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline)
				.append(this.getString(R.string.metadata_bitrate, info.bitrate))
				;
			shoutcastInfo = sb.toString();
		} else {
			trackInfoTitle = track.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}
	
	/**
	 * Closes the open request at once, then posts the dialog swap through handler so it runs on
	 * the UI thread whatever thread calls this.
	 */
	void showTrackInfo(final AudioItem track, final StreamInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Replace the progress dialog with the track info
					removeDialog(3);
					fillTrackInfo(track, info);
					// New details start at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}
	
	/**
	 * The request is answered, as in showTrackInfo: no task is left to cancel and no item to ask
	 * for again after a restart.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}
	
	/** The new text is shown from its top: the offset kept for the last one no longer applies. */
	void updateTrackInfoText() {
		trackInfoScrollY = 0;
	}
	
	/**
	 * Dialog 2 is built anew for this item, so the view of the last one, scrolled where it was
	 * left, is not shown again.
	 */
	void resetTrackInfoState() {
		removeDialog(2);
	}
	
	/**
	 * False for a null URL and for the URL recorded as lastBadHtml.
	 */
	private boolean isNewHtml(String url) {
		return (url != null && ! url.equals(lastBadHtml));
	}
	
	/**
	 * Builds listening_to around the title with artist, album and year in parentheses,
	 * comma-separated and skipping empty ones, then the URL when the item shows it. Example: title
	 * "Song", no artist, album "Best", year "1999" gives "Song (Best, 1999)". Without a title the
	 * URL alone is used, and a null item puts an empty string inside listening_to.
	 */
	private String describeItem(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else {
						if (hasAlbum) {
							title = title + album;
							if (hasYear) {
								title = title + ", " + year;
							}
						} else {
							if (hasYear) {
								title = title + year;
							}
						}
					}
					title = title + ")";
				}
				if (item.showsUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
				nowPlaying = title;
			} else {
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.url;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}
	
	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Raw AsyncTask: doInBackground brings the cache records of the playlist's tracks in line with
	 * the cache settings, the cached files and the current playback, returning whether anything
	 * changed; onPostExecute then redraws the rows unless cancelled. It reads the activity's
	 * fields off the UI thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio523703 activity;
		
		@Override
		protected final void onPostExecute(Object resultObject) {
			Boolean result = (Boolean) resultObject;
			if (! isCancelled()) {
				if (result && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final Object doInBackground(Object[] arg0) {
			boolean didUpdate = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				// Current connection settings: whether files may stay cached and whether queued
				// downloads may start.
				boolean cacheAllowed = ConnectionSettings.keepCached();
				boolean downloadAllowed = ConnectionSettings.autoQueue();
				
				if (activity.audioService != null) {
					boolean isSame = activity.playlist.matches(activity.audioService.getPlaylist());
					
					// Check state of current track
					AudioItem track;
					// With another list in the service, rows are matched against AudioItem.empty()
					// instead of the playing item.
					if (isSame) {
						track = activity.audioService.getCurrentItem();
					} else {
						track = AudioItem.empty();
					}
					int size = activity.playlist.size();
					String uri;
					// isCancelled is checked per row, so a cancel from syncCache or onStop ends
					// the loop at the next row.
					for (int index = 0; index < size && ! isCancelled(); index ++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							uri = item.url;
							boolean isCurrentTrack = item.matches(track);
							
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem old = activity.audioCacheService.getItem(uri);
								// Pinned records lose the pin when caching is off or their file is
								// gone; unpinned DOWNLOADED ones are pinned when the file can be
								// used and reset to NONE otherwise.
								if (old.pinned) {
									// Unpin items whose cached file can't be used
									if (! (cacheAllowed && activity.hasCachedFile(old.fileName))) {
										activity.audioCacheService.setPinned(uri, false);
										didUpdate = true;
									}
								} else if (old.state == CacheItem.CacheState.DOWNLOADED) {
									// Pin downloaded items only if their cached file can be used
									if (cacheAllowed && activity.hasCachedFile(old.fileName)) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									didUpdate = true;
								}
								CacheItem.CacheState state = old.state;
								// Queued records are handed to the downloader again when automatic
								// queueing is allowed; a PLAYING or STREAMING record whose track
								// is not the current one of our list becomes STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && ! item.source.isLive()) {
										activity.audioCacheService.queueDownload(item.url);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (! isSame || ! isCurrentTrack) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										didUpdate = true;
									}
								}
							}
							// The current track's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state the row is
							// skipped without marking a change.
							if (isSame && isCurrentTrack) {
								// Keep track of playback state if this is the
								// track that is being played
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								didUpdate = true;
							}
						}
					}
				} else {
					// Without a service only the pin rules run; no playback states are touched.
					int size = activity.playlist.size();
					String uri;
					for (int index = 0; index < size && ! isCancelled(); index ++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							uri = item.url;
							
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem old = activity.audioCacheService.getItem(uri);
								if (old.pinned) {
									// Unpin items whose cached file can't be used
									if (cacheAllowed && activity.hasCachedFile(old.fileName)) {
										continue;
									}
									activity.audioCacheService.setPinned(uri, false);
								} else {
									if (old.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									// Pin downloaded items only if their cached file can be used
									if (cacheAllowed && activity.hasCachedFile(old.fileName)) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								didUpdate = true;
							}
						}
					}
				}
			}
			
			return new Boolean(didUpdate);
		}
		
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvania.bestpopularsongs_fenvania.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.fenvania.bestpopularsongs_fenvania.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
	 * playlist with the stored shuffle and repeat modes and sync it into the service and the list
	 * view; LOADED also saves it and redraws the controls, EXPANDED stops the progress. NOT_LOADED
	 * starts an expansion, and an ERROR with status ERROR_EXPANDING stops the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvania.bestpopularsongs_fenvania.Audio523703.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced: the service gets the new list if it had
				// none or held one matching our old list.
				boolean putInService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				
				// Read before the swap, so the user's stored modes override those of the loaded
				// list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio523703_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					savePlaylistToFile();
					
					if (putInService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					
					updatePlaybackUi();
					// A paused service playing our list resumes blinking after the redraw.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.fenvania.bestpopularsongs_fenvania.Audio523703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.fenvania.bestpopularsongs_fenvania.Audio523703.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean putInService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio523703_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (putInService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Stopped even when no playlist came back.
				stopRefreshProgress();
			} else if (! "com.fenvania.bestpopularsongs_fenvania.Audio523703.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.fenvania.bestpopularsongs_fenvania.Audio523703.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws on a status that is not a PlaylistStatus name; only
					// ERROR_EXPANDING has an effect.
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Mirrors the audio service's broadcasts in the controls, but only while the service holds our
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! isPlayingPlaylist()) {
				return;
			}
			
			if ("com.fenvania.bestpopularsongs_fenvania.broadcast.STATE_CHANGED".equals(action)) {
				String name = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.STATE");
				intent.getIntExtra("com.fenvania.bestpopularsongs_fenvania.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must be a PlaybackState name; a missing one makes valueOf throw
				// NullPointerException.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
				switch (state) {
				// Preparing: new title, pause visible, blinking off, and bar and time reset to the
				// start.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// Playing: full redraw, which also restarts the one-second progress loop.
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is cleared on stop unless it reads no_track.
					if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Paused: play visible and the elapsed time blinks.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				}
				// Rows are redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenvania.bestpopularsongs_fenvania.broadcast.POSITION_CHANGED".equals(action)) {
				// Moves the bar and time to SEEK_POSITION, 0 when the extra is absent.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.fenvania.bestpopularsongs_fenvania.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.fenvania.bestpopularsongs_fenvania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.NOW_PLAYING_TEXT");
				// A non-empty text is blanked while the service is stopped and the title is not
				// no_track, matching the Stopped case; an empty or missing text shows no_track.
				if (title != null && title.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				} else {
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
			} else if ("com.fenvania.bestpopularsongs_fenvania.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.ERROR_MESSAGE");
				// The error text replaces the title; a missing message leaves it as it is.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
}
