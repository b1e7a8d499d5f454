/*
 * Shows one playlist of audio tracks with transport controls, and plays it through a bound
 * AudioService while a bound AudioCacheService keeps download and cache state. The playlist is
 * either built straight from resource arrays in onCreate or, when it is expandable, loaded or
 * expanded by Audio523698_PlaylistManager, whose broadcasts swap the new list in, hand it to the
 * service and redraw the RecyclerView. onStart binds both services and registers local broadcast
 * receivers, and onStop releases them. Player broadcasts then drive the seek bar, times, title,
 * play/pause buttons and blinking. Shuffle and repeat modes live in shared preferences and are
 * read back on each use, and a long-press menu offers track info, sharing and setting a track as
 * ringtone, notification or alarm sound.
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
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

import com.fenvania.bestpopularsongs_fenvania.Playlist.RepeatMode;
import com.fenvania.bestpopularsongs_fenvania.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every transport button, and the adapter's listener
 * for row taps and row context menus.
 */
public class Audio523698 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * -1 means no theme resolved yet; onCreate fills it with the default theme, and the share text
	 * uses it to look up the app name.
	 */
	private int themeId = -1;
	/**
	 * Codes 1 to 3 name the sound type to set, and also serve as the runtime permission request
	 * codes, so onRequestPermissionsResult can tell the sound type from the code alone.
	 */
	private final static int REQUEST_RINGTONE = 1;
	private final static int REQUEST_NOTIFICATION = 2;
	private final static int REQUEST_ALARM = 3;
	/**
	 * Activity-result code for the system screen that grants permission to modify settings;
	 * onActivityResult resumes the pending sound request when it comes back.
	 */
	private final static int REQUEST_CHANGE_SETTINGS = 50;
	/**
	 * Ids passed to showDialog, and matched in onCreateDialog and onPrepareDialog.
	 */
	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_PROGRESS = 3;
	
	/**
	 * The sound type and track position remembered while a permission dialog or the settings
	 * screen is open, because the result arrives in a later callback. -1 means nothing is pending,
	 * and each path that finishes or declines a request resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Scroll offset of the track info dialog. It is saved only while the dialog shows and is
	 * restored by a post once the description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The six texts below are what the track info dialog shows. They are kept in fields so
	 * onSaveInstanceState can store them and the dialog can be rebuilt after a restart.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. While it is non-null a lookup is pending, and onCreate
	 * then treats the dialog as showing; it is cleared when the lookup ends or is cancelled.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A live item whose URL equals this value gets an empty StreamInfo at once instead of a new
	 * LiveStreamInfoTask; see isNewBadHtml.
	 */
	volatile String lastBadHtml;
	private Toast toast = null;
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	private static boolean ready = true;
	/**
	 * Default colors, used until applyThemeColors replaces them with the toolbar theme's text
	 * color.
	 */
	private int textColor = 0xdfffffff;
	private int toolbarColor;
	private int indicatorColor = 0xdfffffff;
	/**
	 * serviceBound turns true in onServiceConnected. serviceBinding is true from bindService until
	 * onStop, so onStart and playTrack never bind the player twice while a connection is still on
	 * its way.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * True when the track arrays must be expanded by the playlist manager; it decides whether the
	 * list is loaded, expanded and saved through the manager, or built locally.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	private boolean cacheBound;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Flipped by each blinker tick to alternate the time label between visible and invisible.
	 */
	private boolean blinkVisible = false;
	// Layout and adapter
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	// Track Info
	View trackInfoView;
	/**
	 * Menu item whose action view is expanded as the refresh spinner. It stays null until the
	 * options menu exists, or when the refresh item is removed.
	 */
	private MenuItem refreshItem;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set when the spinner should run but no menu item was there to expand yet;
	 * onCreateOptionsMenu starts the spinner late when it sees this.
	 */
	private boolean progressActive;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * The list this activity shows. It can be replaced by the manager's loaded list, or by the
	 * service's own instance when both match, so the service and the screen share one cursor.
	 */
	private Playlist playlist;
	private AudioCacheController cacheClient;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Last text given to setTrackTitle, also when no view was found; it is saved so a restart
	 * shows the same title.
	 */
	private String statusText;
	/**
	 * Created with the activity, so posts run on the main thread; track info results use it to
	 * touch dialogs.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track to start once both the playlist and the service are ready, taken from the
	 * "AutoPlayTrack" intent extra; -1 means none. refreshList or onServiceConnected consumes it,
	 * whichever finds both ready first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the share text for an item: the title with the album, artist and year that are
	 * present in parentheses, plus the URL when the item shows it. Without a title, only the URL
	 * is used. For example, title "Song", no album, artist "Band" and year "1999" give "Song
	 * (Band, 1999)", which is then put into the listening_to format string.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;

			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// Parts are joined with ", " in the order album, artist, year, and only present
				// parts are joined, so no stray comma appears. With none present, the title stands
				// alone without parentheses.
				if (hasAlbum || hasArtist || hasYear) {
					text = title + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				} else {
					text = title;
				}

				if (item.showsUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.url;
				}
			} else {
				String url = item.url;

				if ((url != null) && (url.length() > 0)) {
					text = item.url;
				}
			}
		}
		// A null item or an item with neither title nor URL still goes through the format string,
		// with an empty argument.
		text = getString(R.string.listening_to, text);
		return text;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings screen is handled here. If the permission was granted, the
		// remembered sound request moves on to the storage permission step; if not, the request is
		// dropped.
		switch (requestCode) {
			case REQUEST_CHANGE_SETTINGS:
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
						requestSetSound(pendingRequestCode, pendingItemIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and asks it to play the list's current index. Pause
	 * and stop only send the service an action. Prev and next move the service when it is playing
	 * this list; otherwise they only move the local cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					// The retry counter is reset so a fresh press starts with no failed attempts
					// carried over.
					audioService.retryCount = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, track 0 is requested.
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.PLAYER_TYPE", 0);

					startService(playIntent);
					// The returned event name and title are not used here.
					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle flips between the two modes, and the toast says which one is now on.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				RepeatMode mode = getRepeatMode();

				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * The menu item id carries the row position and the group id carries the action, as added in
	 * onCreateContextMenu: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info. A known
	 * group whose checks fail still ends at the final return true, so the event counts as
	 * consumed.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Setting a sound needs two grants. If the app can already write settings it
					// goes on to the storage permission in requestSetSound; otherwise the user is
					// first sent to the settings screen, and onActivityResult picks the request up
					// again.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestSetSound(REQUEST_RINGTONE, position);
						} else {
							requestWriteSettings(REQUEST_RINGTONE, position);
						}
						return true;
					}
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestSetSound(REQUEST_NOTIFICATION, position);
						} else {
							requestWriteSettings(REQUEST_NOTIFICATION, position);
						}
						return true;
					}
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestSetSound(REQUEST_ALARM, position);
						} else {
							requestWriteSettings(REQUEST_ALARM, position);
						}
						return true;
					}
					break;

				case 4:
					if (shareEnabled) {
						// Create intent
						Intent sendIntent = null;

						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								// Build text for intent
								String description = describeItem(selectedItem);
								String text = description;
								// If no description could be built, the share text falls back to
								// the listening_to string with the app name.
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
											AppAppearance.getAppName(this, themeId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							// Launch the share intent
							startActivity(sendIntent);
							return true;
						}
					}
					break;

				// Track info only stores the item and shows the progress dialog; onPrepareDialog
				// for that dialog starts the actual lookup.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.source.isLive();

							trackInfoItem = audioItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;

				// Download-then-play. The play request is wrapped in a PendingIntent that the
				// cache service fires when the file is ready, and a second PendingIntent reloads
				// the saved playlist. Each gets its own value from IdGenerator.next() as request
				// code, because the platform reuses a PendingIntent when the request code and the
				// intent match, and extras don't count in that match.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							int requestCode = IdGenerator.next();
							String title = audioItem.title;
							// Create intent to play file
							Intent playIntent = new Intent("com.fenvania.bestpopularsongs_fenvania.audio.action.PLAY", null, this,
									AudioService.class);
							playIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.PLAYLIST_ID",
										playlist.id);
							}
							playIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.PLAYLIST_MANAGER_PREFIX",
									Audio523698_PlaylistManager.getPrefix());
							if ((title != null) && !title.isEmpty()) {
								playIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.TITLE", title);
							}
							Intent playlistIntent = Audio523698_PlaylistManager.createLoadIntent(this, "Audio523698_playlist.json");
							// After file is downloaded, reload playlist
							playIntent.putExtra(
									"com.fenvania.bestpopularsongs_fenvania.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
							// playIntent gets launched when download is done.
							// Wrap it in a pending intent.
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							// When the cache service is bound it is called directly; otherwise the
							// same request goes out as a DOWNLOAD intent with the URL, the
							// autoplay flag and the PendingIntent to fire.
							if (pendingIntent != null) {
								if (cacheService != null) {
									cacheService.download(audioItem.url, false, true, pendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.fenvania.bestpopularsongs_fenvania.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.FROM_URI", audioItem.url);
									downloadIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(downloadIntent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
										.show();
								return true;
							}
							buildEventName();
							getActivityTitleForAnalytics();
							return true;
						}
					}
					break;

				// Queue-only download: the same eligibility as above, for downloadable items that
				// aren't live, but nothing plays afterwards, so AUTOPLAY is false.
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							if (cacheService != null) {
								cacheService.queueDownload(audioItem.url);
							} else {
								Intent downloadIntent = new Intent("com.fenvania.bestpopularsongs_fenvania.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
							return true;
						}
					}
					break;

				// Cancelling needs the bound cache service; without it the event falls through and
				// still counts as consumed.
				case 13:
					if ((playlist != null) && (cacheService != null)) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
							return true;
						}
					}
					break;

				case 14:
				case 15:
					playTrack(position);
					buildEventName();
					getActivityTitleForAnalytics();
					return true;

				// Pause and stop act only when the service is playing this list and the row is its
				// current track, so a long-press on another row never stops what is playing.
				case 16:
					if ((audioService != null) && (playlist != null)
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrent(position)) {
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
						return true;
					}
					break;

				case 17:
					if ((audioService != null) && (playlist != null)
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrent(position)) {
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
						return true;
					}
					break;

				// Restart from the beginning. The stored progress for the row's path is reset to 0
				// in the cache, and when the row is the service's current track the player also
				// seeks to 0. The rows are redrawn only if something changed, but true is returned
				// whenever the service and playlist exist.
				case 18:
					if ((audioService != null) && (playlist != null)) {
						boolean modified = false;
						if (playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrent(position)) {
								audioService.retryCount = 0;
								audioService.setAutoStart(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setProgress(playlist.getPathAt(position), 0);
								}
								modified = true;
							} else {
								if (cacheService != null) {
									cacheService.setProgress(playlist.getPathAt(position), 0);
									modified = true;
								}
							}
						} else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getPathAt(position), 0);
								modified = true;
							}
						}
						if (modified) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						return true;
					}
					break;

				// Deletes the cached file, directly when the cache service is bound, otherwise
				// through a DELETE intent.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCache(audioItem.url);
								return true;
							} else {
								Intent deleteIntent = new Intent("com.fenvania.bestpopularsongs_fenvania.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.FROM_URI", audioItem.url);
								startService(deleteIntent);
								return true;
							}
						}
					}
					break;

				// Groups this activity doesn't own go to the superclass.
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio523698_activity_title);

		// The controls are inflated into the stub. Passing NO_ID leaves the inflated root with the
		// id from its own layout, which onToolbarSwatchReady looks up later to color the bar.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons are cached in fields so updatePlayPauseButtons can toggle their visibility
		// without looking them up each time.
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The theme is resolved before applyThemeColors and the share text need it.
		if (themeId == -1) {
			themeId = AppAppearance.getDefaultTheme(this);
		}

		// The local flag is also true when a lookup was in progress at save time, because
		// trackInfoItem was restored; only this local value affects the load age below.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			this.showingTrackInfo = showingTrackInfo;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// The saved title is shown right away, before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// If the manager is still loading from an earlier instance, no second load starts. The
		// expandable flag is only recomputed on a fresh start, since a restart restored it above,
		// and the spinner is shown while expansion runs.
		if (Audio523698_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio523698_track_types,
						R.array.Audio523698_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio523698_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio523698_track_types,
					R.array.Audio523698_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Reload playlist from internal storage if it is less than one
				// day old, else expand it fresh
				loadPlaylist((!showingTrackInfo && !this.showingTrackInfo) ?
						DateUtils.DAY_IN_MILLIS :
						0L);
			} else {
				// A list that needs no expansion is built locally from the four resource arrays,
				// with the stored shuffle and repeat modes, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio523698/playlist_963426_794747_523698";
				builder = builder.withResources(this, R.array.Audio523698_track_files,
						R.array.Audio523698_track_titles,
						R.array.Audio523698_track_descriptions,
						R.array.Audio523698_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog, so onPrepareDialog
	 * fills in the contents each time one is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView);
				// Both closing paths clear showingTrackInfo, so a later restart won't reopen the
				// dialog.
				trackInfoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				trackInfoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				// Create the AlertDialog object and return it
				dialog = trackInfoBuilder.create();
				return dialog;

			case DIALOG_PROGRESS:
				// Create the progress dialog object and return it
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog aborts the running lookup and removes the dialog,
				// so the next showDialog creates it again. This only happens while a task exists.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
				return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);

		// Share is forced onto the toolbar as an icon; when sharing is off, the item is removed
		// from the menu.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = optionsMenu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			optionsMenu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable lists. A spinner start that was requested
		// before the menu existed runs now that refreshItem is set.
		if (needRefreshAction) {
			refreshItem = optionsMenu.findItem(R.id.refresh);
			if (progressActive) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			optionsMenu.removeItem(R.id.refresh);
		}

		return (super.onCreateOptionsMenu(inflater, optionsMenu, false));
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// A lookup still running would report to a destroyed activity, so it is cancelled, and the
		// service reference is dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = true;
		int id = item.getItemId();
		switch (id) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// The scroll position is saved first, so the rebuilt list can scroll back to it in
			// refreshList.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			// The share text prefers what the service is playing: its now-playing text, unless it
			// is the no_track placeholder, plus the item's URL when it shows one. Otherwise it
			// describes the local current item, and if all of that is empty it falls back to the
			// app name.
			case R.id.share:
				String message = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.showsUrl()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.url;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					// Build text for intent
					message = describeItem(playlist.getCurrentItem());
				}
				String text = message;
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppAppearance.getAppName(this, themeId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				// Launch the share intent
				startActivity(sendIntent);
				break;

			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, which carry no valid row, are ignored.
		if (position >= 0) {
			playTrack(position);
			buildEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and the playback state while the activity is still fully
		// usable.
		saveListState();
		retainingInstance = false;
	}

	/**
	 * For track info this fills the kept view from the trackInfo fields. For progress it picks and
	 * starts the lookup that will later fill those fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView textView;
					View tempView;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// A title is always shown; an empty one becomes the track_has_no_title
						// text.
						textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Each optional row, made of heading, separator line and text, is shown only
					// when its text is non-empty and is hidden with GONE otherwise, so empty rows
					// take no space. The same pattern repeats for album, year, shoutcast and
					// description.
					tempView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (tempView != null) {
							tempView.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (tempView != null) {
							tempView.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					tempView = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (tempView != null) {
							tempView.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (tempView != null) {
							tempView.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					tempView = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (tempView != null) {
							tempView.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (tempView != null) {
							tempView.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					tempView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (tempView != null) {
							tempView.setVisibility(View.VISIBLE);
						}
						if (shoutCastLine != null) {
							shoutCastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (tempView != null) {
							tempView.setVisibility(View.GONE);
						}
						if (shoutCastLine != null) {
							shoutCastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					tempView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (tempView != null) {
							tempView.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted because the new text isn't laid out yet;
								// scrolling right away would be clamped to the old content height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (tempView != null) {
							tempView.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_PROGRESS:
				// A final local copy is kept because the field is cleared on the IOException path
				// below, while the posted Audio523698NoDetailsRunnable still needs the item.
				final AudioItem trackInfoItem = this.trackInfoItem;
				// Live items use a stream metadata lookup unless their URL equals lastBadHtml, in
				// which case an empty info is shown at once. Packaged assets are read through a
				// file descriptor, and anything else goes to FileInfoTask by URL.
				if (trackInfoItem != null) {
					if (trackInfoItem.source.isLive()) {
						if (isNewBadHtml(trackInfoItem.url)) {
							this.trackInfoItem = trackInfoItem;

							LiveStreamInfoTask task = new LiveStreamInfoTask(new Audio523698StreamInfoListener(this, trackInfoItem));
							trackInfoTask = task;
							task.execute(new String[]{trackInfoItem.url});
						} else {
							showTrackInfo(trackInfoItem, StreamInfo.empty());
						}
					} else {
						this.trackInfoItem = trackInfoItem;

						DetailsCallback listener = new Audio523698DetailsListener(this, trackInfoItem);

						if (trackInfoItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String path = trackInfoItem.url;

								// Assets sit under the playlist's folder when one is set, so
								// folder "music" and URL "a.mp3" give "music/a.mp3".
								String folder = playlist.folder;
								if ((folder != null) && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								// openFd throws IOException when the asset can't be opened as a
								// descriptor; the catch below then reports that no details are
								// available.
								task.execute(getAssets().openFd(path));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								this.trackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio523698NoDetailsRunnable(this, trackInfoItem));
								}
							}
						} else {
							FileInfoTask task = new FileInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{trackInfoItem.url});
						}
					}
				} else {
					// With no item to look up, for example after the fetch was cancelled, the
					// progress dialog is removed and a toast says the info can't be had. This is
					// posted so it happens after showDialog has finished preparing it.
					if (handler != null) {
						handler.post(new Audio523698InfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * The radio items in the shuffle and repeat submenus are checked to match the stored modes
	 * each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu submenu;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				// Check shuffle mode
				ShuffleMode shuffleMode;
				shuffleMode = getShuffleMode();
				item = submenu.findItem((shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				// Check repeat mode
				int id;
				RepeatMode repeatMode;
				repeatMode = getRepeatMode();
				// OFF is preselected in case the switch matches no case.
				id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The sound type comes from the request code and the track from pendingItemIndex, stored by
	 * requestSetSound. A denied or empty result does nothing, and the pending fields are cleared
	 * after every result, including ones for other codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_ALARM:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable list depends on the manager. An EXPANDED status expands again, and a
		// SAVED one reloads the saved copy if it is less than a day old.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio523698_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload if the saved playlist is less than one day old
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag is set when a configuration change keeps a non-config instance, and onPause
		// clears it.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save tracker info item
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is only read from a live dialog. Otherwise it isn't written, and
		// onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// Bind player service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent playIntent = new Intent("com.fenvania.bestpopularsongs_fenvania.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind cache service
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Create receiver and register it
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenvania.bestpopularsongs_fenvania.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fenvania.bestpopularsongs_fenvania.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenvania.bestpopularsongs_fenvania.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenvania.bestpopularsongs_fenvania.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenvania.bestpopularsongs_fenvania.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Create ringtone receiver and register it
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenvania.bestpopularsongs_fenvania.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenvania.bestpopularsongs_fenvania.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Create playlist manager receiver and register it
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenvania.bestpopularsongs_fenvania.Audio523698.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fenvania.bestpopularsongs_fenvania.Audio523698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenvania.bestpopularsongs_fenvania.Audio523698.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenvania.bestpopularsongs_fenvania.Audio523698.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvania.bestpopularsongs_fenvania.Audio523698.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Draws the controls from whatever service state is known now; the service connection
		// redraws them again on connect.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio523698_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The sync task uses the cache service, which is unbound just below.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A binding still waiting for its connection is released too.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// onStart always binds it, connected yet or not
		unbindService(cacheConnection);
		cacheBound = false;

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped and looked up again lazily by setTrackTitle and
		// updatePlaybackUi.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
		// The blinking restarts when the service connects again in onStart.
		stopBlink();
	}

	@Override
	protected void onToolbarSwatchReady(int rgbColor, int bodyColor) {
		// -1 means no swatch color was found, so the controls bar keeps its background.
		if (rgbColor != -1) {
			toolbarColor = rgbColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(bodyColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Each item is added with the row position as its id and the action as its group, which
		// onContextItemSelected reads back. The ringtone item appears only on devices with
		// telephony.
		if ((playlist != null) && playlist.hasIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio523698_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Records the request, then makes sure external storage can be written before handing the
	 * track to the ringtone service. With permission already granted, the request runs at once and
	 * is cleared. Otherwise the answer comes through onRequestPermissionsResult, with requestCode
	 * doubling as the permission request code.
	 */
	private void requestSetSound(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingItemIndex = position;

		if (ContextCompat.checkSelfPermission(Audio523698.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio523698.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Explain first; the permission is requested once the user confirms.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The dialog callback runs after this method has returned,
										// so it reads the request code from the pending field.
										ActivityCompat.requestPermissions(Audio523698.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// The negative button and any other button fall through to
										// clear the pending request.
										pendingRequestCode = -1;
										pendingItemIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio523698.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case REQUEST_RINGTONE:
					startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_NOTIFICATION:
					startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_ALARM:
					startSetRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the user to open the system page where this package may be allowed to modify settings.
	 * The answer comes back in onActivityResult under REQUEST_CHANGE_SETTINGS, with the pending
	 * fields still holding the request.
	 */
	private void requestWriteSettings(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingItemIndex = position;

		// Ask the user to allow this app to modify system settings
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent assistantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								Uri data = Uri.parse("package:com.fenvania.bestpopularsongs_fenvania");
								assistantIntent.setData(data);
								startActivityForResult(assistantIntent, REQUEST_CHANGE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back presses and taps outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * True when the URL is non-null and differs from lastBadHtml. A null URL gives false, so a
	 * live item without a URL gets the empty info.
	 */
	private boolean isNewBadHtml(String url) {
		boolean result = ((url != null) && !url.equals(lastBadHtml));
		return result;
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file exists at the
	 * cache service's path for it.
	 */
	private boolean hasCachedFile(String path) {
		return (cacheService != null) && (path != null) && (path.length() > 0)
				&& new File(cacheService.getCachePath(path)).exists();
	}

	/**
	 * Ends a lookup: the task state is cleared at once, and the dialog swap is posted to the main
	 * thread. The progress dialog is removed before the info dialog is shown. The fields are
	 * filled before showDialog, because onPrepareDialog reads them, and the scroll is reset so new
	 * text starts from the top.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.url);
				}
			});
		}
	}

	// The track-info steps of the helper classes Audio523698DetailsListener and
	// Audio523698NoDetailsRunnable, which run them on the main thread when a lookup ends.

	/**
	 * Clears the shown texts, so nothing of the item shown before is left.
	 */
	void clearTrackInfo() {
		trackInfoTitle = null;
		trackInfoArtist = null;
		trackInfoAlbum = null;
		trackInfoYear = null;
		trackInfoShoutcast = null;
		trackInfoDescription = null;
	}

	/**
	 * The new texts are shown from their top, as showTrackInfo does once it has filled them.
	 */
	void updateTrackInfoText() {
		trackInfoScrollY = 0;
	}

	/**
	 * The lookup is over: no task is left to cancel, and no fetch is saved as running.
	 */
	void resetTrackInfoState() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * With real stream info, the title gets the current song after a blank line, and the shoutcast
	 * block lists online status (non-zero status means online), current and unique listeners,
	 * peak, maximum and bitrate, one per line. Without it, only the title remains. Artist, album
	 * and year are always emptied here, so those rows stay hidden.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcastText;
		// StreamInfo.empty() is compared by reference, so only that shared empty instance counts
		// as no info.
		if ((info != null) && (info != StreamInfo.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = (info.getSongTitle().length() > 0) ?
					item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, info.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Hands a newly loaded list to the service without losing its place. When the service holds a
	 * different list that matches the new one, its current track is carried across, and the
	 * service's playback state is copied. If the service's list matches neither list, nothing
	 * changes.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.syncState();
				if (!servicePlaylist.isSameAs(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// If the service list's cursor doesn't point at the item actually playing, the
					// item is looked up in the new list, first as an item and then by URL. For
					// example, an item playing at index 3 of the old list that sits at index 5 of
					// the new one sets the new cursor to 5.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					// An index not found in the new list (-1) leaves its cursor as it was.
					if (newPlaylist.hasIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * One Toast is reused, so quick repeated toggles replace the text instead of queueing one
	 * toast per press; empty or null messages show nothing.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * -1 takes the text color from the toolbar theme. Any other value is used as given, for
	 * example the body color from the toolbar swatch. When the toolbar theme resolves, the
	 * indicator color is that text color blended by the theme, and inactive shuffle and repeat
	 * icons are drawn with it; otherwise it equals the text color.
	 */
	private void applyThemeColors(int textColor) {
		int attr;
		if (textColor == -1) {
			if ((attr = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme)) != 0) {
				android.content.res.Resources.Theme theme = ThemeAttrs.resolveTheme(this, attr);
				textColor = ThemeAttrs.getTextColor(theme);
				this.textColor = textColor;
			}
		} else {
			this.textColor = textColor;
		}
		indicatorColor = this.textColor;
		if ((attr = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme)) != 0) {
			android.content.res.Resources.Theme theme = ThemeAttrs.resolveTheme(this, attr);
			indicatorColor = ThemeAttrs.blendColor(theme, this.textColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.textColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.textColor);
		}
		ImageView leftView = (ImageView) findViewById(R.id.prev);
		if (leftView != null) {
			leftView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView rightView = (ImageView) findViewById(R.id.next);
		if (rightView != null) {
			rightView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(this.textColor);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for the error toasts; any other type throws,
	 * and callers only pass the three handled ones.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int typeResId = -1;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeResId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeResId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				typeResId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeResId);
	}

	/**
	 * Checks in order: external storage must be mounted, the track must exist, it must not be a
	 * live stream, and a ringtone needs telephony. Only then does SetRingtoneService get the item,
	 * the playlist folder and the type. Each failure shows its own toast.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType) {
		// Check to see if external storage is mounted.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.hasIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item != null) {
				if (item.source.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
				} else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
					Intent assignRingtoneService = new Intent(this, SetRingtoneService.class);
					assignRingtoneService.putExtra("com.fenvania.bestpopularsongs_fenvania.SetRingtoneService.AUDIO_ITEM",
							item);
					assignRingtoneService.putExtra(
							"com.fenvania.bestpopularsongs_fenvania.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					assignRingtoneService.putExtra("com.fenvania.bestpopularsongs_fenvania.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(assignRingtoneService);
				} else {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * The local cursor moves even when the service isn't bound. Playback starts only when the
	 * adapter has an item at that position and the service exists.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoStart(false);
			// Create intent to play file
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Nulling the cached title view makes updatePlaybackUi set the new track's title
			// instead of keeping the old one.
			trackTitleView = null;
			// If the service was started but isn't bound yet, it is bound with the same intent,
			// and onServiceConnected redraws the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * The label is looked up lazily and cached, so calls made before the controls are inflated are
	 * simply skipped.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private static String buildEventName() {
		// Always yields "audio_event".
		String eventName = "Audio".toLowerCase() + "_event";
		return eventName;
	}

	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The manager loads the saved JSON copy and reports PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
	 * which leads to a fresh expansion; maxAge is in milliseconds.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.fenvania.bestpopularsongs_fenvania.Audio523698.PlaylistManager.action.LOAD", null, this, Audio523698_PlaylistManager.class);
		loadIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.FILENAME", "Audio523698_playlist.json");
		loadIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * The request playlist is handed to the manager through setCurrentPlaylist before the service starts.
	 * Its path and id match onCreate, so the expanded list matches the one it replaces.
	 */
	private void expandPlaylist() {
		Intent loadIntent = new Intent("com.fenvania.bestpopularsongs_fenvania.Audio523698.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio523698_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio523698/playlist_963426_794747_523698";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio523698_PlaylistManager.setCurrentPlaylist(builder.build());
		// The manager builds the tracks from these four resource arrays and saves the result to
		// the same JSON file once expanded.
		loadIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.FILES_RES_ID", R.array.Audio523698_track_files);
		loadIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio523698_track_titles);
		loadIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio523698_track_descriptions);
		loadIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio523698_track_types);
		loadIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.FILENAME", "Audio523698_playlist.json");
		loadIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);
		// The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives in the receiver.
		startRefreshSpinner();
	}

	/**
	 * Binds the current playlist to the adapter, creating the adapter the first time, then starts
	 * a cache sync and scrolls back to the row saved by saveListState.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio523698));
		} else {
			PlaylistAdapter ad = (PlaylistAdapter) recyclerView.getAdapter();
			if (ad != null) {
				ad.setPlaylist(playlist);
			}
		}
		if (cacheService != null) {
			startCacheSync();
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// If audio service exists, a playback request is pending, and we are
		// ready to play, then do so now and reset pending flag
		if ((playlist != null) && (audioService != null)) {
			// A requested track wins over autoPlayFirst. Either one only plays when the service is
			// stopped, or paused on some other playlist, so it never interrupts this list's own
			// paused track. The requested track is cleared even when it wasn't played.
			if (autoPlayTrack >= 0) {
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean playlistsMatch = playlist.matches(currentPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean playlistsMatch = playlist.matches(currentPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					playTrack(0);
				}
			} else {
				// Returns without clearing autoPlayFirst when no auto play is pending.
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * The mode goes to the service, the local list, the icon and the stored preference. commit
	 * writes synchronously, so the next getRepeatMode reads the new value.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Turning shuffle on reshuffles the local list. The service's list is reshuffled only when its
	 * order differs from the local one, or when there is no local list, so a shared instance isn't
	 * shuffled twice.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// Apply the mode to the audio service playlist as well
		Playlist currentPlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if ((playlist != null) ? !currentPlaylist.hasSameOrder(playlist) : true) {
					currentPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, with the playback state name and
	 * current index, in this activity's private preferences; refreshList scrolls back to that row.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int position = 0;

			int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItemIndex != -1) {
				position = firstItemIndex;
			} else {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The two modes are stored in this named preferences file, apart from the list state that
	 * getPreferences keeps.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.fenvania.bestpopularsongs_fenvania.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored name back into the enum, with OFF as the default when nothing is stored;
	 * valueOf throws on a name that isn't a constant. The fallbacks below run only when no
	 * preferences object comes back.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String text = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(text);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String text = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(text);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * OFF draws the plain repeat icon in the dimmer indicator color, ONE_TRACK draws the
	 * repeat-one icon in the text color, and ALL_TRACKS draws the plain repeat icon in the text
	 * color.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView imageView;
		Resources res;
		int color = -1;
		Drawable icon;
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			res = getResources();
			switch (repeatMode) {
				case OFF:
					icon = res.getDrawable(R.drawable.ic_repeat_black_24dp);
					color = indicatorColor;
					break;

				case ONE_TRACK:
					icon = res.getDrawable(R.drawable.ic_repeat_one_black_24dp);
					color = textColor;
					break;

				case ALL_TRACKS:
					icon = res.getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					color = textColor;
					break;

				default:
					icon = res.getDrawable(R.drawable.ic_repeat_black_24dp);
					color = indicatorColor;
					break;
			}
			imageView.setImageDrawable(icon);
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only brightens it to the text color; the other modes
	 * reset the drawable and dim it.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton imageButton;
		int color = -1;
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = indicatorColor;
					break;

				case SHUFFLE:
					color = textColor;
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = indicatorColor;
					break;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * True when the bound service is playing a list that matches this activity's list; most
	 * player-driven UI updates are gated on this.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no separate settings grant, so writing is treated as allowed.
	 */
	private boolean canWriteSettings() {
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
	}

	/**
	 * A missing TelephonyManager counts as having telephony, so only a phone type of NONE blocks
	 * ringtones.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Runs off the main thread over every playlist item and brings each cache entry in line with
	 * the files on disk, the keep-cached and auto-queue settings, and the player. It returns
	 * whether anything changed, and onPostExecute then redraws the rows. The loop checks
	 * isCancelled before each item, so startCacheSync and onStop can stop it between items.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		Audio523698 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist currentList = activity.playlist;
			boolean dirty = false;
			if ((currentList != null) && (activity.cacheService != null)) {
				final boolean keepCached = ConnectionSettings.keepCached();
				final boolean autoQueue = ConnectionSettings.autoQueue();
				if (activity.audioService != null) {
					boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another list is playing, items are compared against an empty item, and
					// isCurrent is false anyway.
					AudioItem playerAudioItem = isCurrent ? activity.audioService.getCurrentItem() :
							AudioItem.empty();
					int bound = activity.playlist.size();
					for (int index = 0; (index < bound) && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						final String url = item.url;
						final boolean matches = item.matches(playerAudioItem);
						if (activity.cacheService.hasItem(url)) {
							CacheItem cacheItem = activity.cacheService.getItem(url);
							// A pinned entry stays pinned only while keep-cached is on and its
							// file still exists. A downloaded, unpinned entry is pinned under the
							// same condition, and otherwise reset to NONE.
							if (cacheItem.pinned) {
								if (!(keepCached && activity.hasCachedFile(cacheItem.fileName))) {
									activity.cacheService.setPinned(url, false);
									dirty = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepCached && activity.hasCachedFile(cacheItem.fileName)) {
									activity.cacheService.setPinned(url, true);
								} else {
									activity.cacheService.setStatus(url,
											CacheItem.CacheState.NONE);
								}
								dirty = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Entries still QUEUED are re-queued when auto-queue is on and the
							// item can be downloaded. Entries marked PLAYING or STREAMING that
							// aren't the player's current track are set to STOPPED.
							if (autoQueue && (state == CacheItem.CacheState.QUEUED)) {
								if (item.isDownloadable() && !item.source.isLive()) {
									activity.cacheService.queueDownload(item.url);
								}
							} else if (((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) &&
									(!isCurrent || !matches)) {
								activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								dirty = true;
							}
						}
						// The player's current item gets STREAMING, PLAYING or PAUSED from the
						// live player; any other player state leaves its entry untouched.
						if (isCurrent && matches) {
							CacheItem.CacheState state;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								state = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}
							activity.cacheService.setStatus(url, state);
							dirty = true;
						}
					}
				} else {
					// Without a bound player, only the pinned and downloaded reconciliation runs;
					// nothing is marked as playing or stopped.
					int bound = activity.playlist.size();
					for (int index = 0; (index < bound) && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						final String url = item.url;
						if (activity.cacheService.hasItem(url)) {
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.pinned) {
								if (keepCached && activity.hasCachedFile(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setPinned(url, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (keepCached && activity.hasCachedFile(cacheItem.fileName)) {
									activity.cacheService.setPinned(url, true);
								} else {
									activity.cacheService.setStatus(url,
											CacheItem.CacheState.NONE);
								}
							}
							dirty = true;
						}
					}
				}
			}
			return new Boolean(dirty);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean dirty = (Boolean) result;
			// A cancelled task never redraws, even if it finished its loop.
			if (!isCancelled() && dirty && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored while the service plays another list, so this screen only
			// reflects its own playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.fenvania.bestpopularsongs_fenvania.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.STATE");
				intent.getIntExtra("com.fenvania.bestpopularsongs_fenvania.extra.PLAYER_TYPE", 0);
				// Preparing zeroes the progress and shows pause. Stopped resets progress and
				// clears a real title. Playing redraws everything from the service. Paused shows
				// play and starts the time label blinking. Each case ends with a row redraw, so
				// per-row state icons follow.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();
						// The no_track placeholder is left in place; only a real title is cleared.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;

					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenvania.bestpopularsongs_fenvania.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.fenvania.bestpopularsongs_fenvania.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.fenvania.bestpopularsongs_fenvania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.NOW_PLAYING_TEXT");
				if ((text != null) && (text.length() != 0)) {
					// An empty text becomes the no_track placeholder. A new text that arrives
					// while the player is stopped and a real title is shown blanks the title
					// instead of changing it.
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.fenvania.bestpopularsongs_fenvania.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.fenvania.bestpopularsongs_fenvania.broadcast.ERROR".equals(action)) {
				// Error messages take the title's place, and updatePlaybackUi keeps them until the
				// title is set again.
				String errorMessage = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			boolean isCurrent;

			// isCurrent is worked out against the old list before it is replaced: true when the
			// service has no list or its list matches the old one, so the service can be moved
			// onto the new list.
			if ("com.fenvania.bestpopularsongs_fenvania.Audio523698.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				isCurrent = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				Playlist loadedPlaylist;
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				loadedPlaylist = Audio523698_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The new list takes the stored modes, is synced to the service and shown. It
					// is then saved right away, and the controls and blinking are brought up to
					// date.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					if ((audioService != null) && isPlayingThisPlaylist()) {
						AudioService.PlaybackState playbackState = audioService.getState();
						if (playbackState == AudioService.PlaybackState.Paused) {
							startBlink();
						}
					}
				}
			} else if ("com.fenvania.bestpopularsongs_fenvania.Audio523698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved copy, the list is expanded fresh.
				expandPlaylist();
			} else if ("com.fenvania.bestpopularsongs_fenvania.Audio523698.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				isCurrent = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				Playlist loadedPlaylist;
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				loadedPlaylist = Audio523698_PlaylistManager.getCurrentPlaylist();
				// Same as a load, except nothing is saved here, because the expand request asked
				// the manager to save after expanding. The spinner stops in every case.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.fenvania.bestpopularsongs_fenvania.Audio523698.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.fenvania.bestpopularsongs_fenvania.Audio523698.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					// Only an expansion error needs handling here, to stop the spinner that
					// expandPlaylist started.
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * The manager reads the list from its static current playlist, so the list is set there before
	 * the SAVE action starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.fenvania.bestpopularsongs_fenvania.Audio523698.PlaylistManager.action.SAVE",
				null, this, Audio523698_PlaylistManager.class);
		saveIntent.putExtra("com.fenvania.bestpopularsongs_fenvania.PlaylistManager.extra.FILENAME", "Audio523698_playlist.json");
		Audio523698_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Brings the cache entries of this list in line with the files and the player, in the
	 * background; onStop cancels it.
	 */
	private void startCacheSync() {
		// Any running sync is cancelled first, so only one task at a time writes cache state.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Collapses the spinner action view if the menu exists, and clears the pending flag either
	 * way.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressActive = false;
	}

	private void startRefreshSpinner() {
		// Without the refresh item yet, remember to start once the menu is created
		boolean startLater = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startLater = false;
		}
		progressActive = startLater;
	}

	/**
	 * On connect, the controls are redrawn and the time blinks if this list is paused. If the
	 * service already holds a non-empty list that matches this one, the activity adopts the
	 * service's instance, so both share one cursor and state; otherwise the service gets this
	 * list. A pending auto play then runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			updatePlaybackUi();
			if ((audioService != null) && isPlayingThisPlaylist()) {
				AudioService.PlaybackState playbackState = audioService.getState();
				if (playbackState == AudioService.PlaybackState.Paused) {
					startBlink();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist serviceList = audioService.getPlaylist();
				if ((serviceList != null) && (serviceList.size() != 0)) {
					boolean isCurrent = playlist.matches(serviceList);
					if (isCurrent) {
						playlist = serviceList;
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * The cache service is told which cache file to use, and mergeAndDelete is called with
	 * Audio523698_cache.dat. The sync starts here because refreshList only syncs once cacheService
	 * exists.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio523698_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheClient = null;
		}
	};

	/**
	 * The seek bar is looked up again on each call, since onStop drops it. When the service isn't
	 * playing this list, the controls reset to a disabled, zeroed state with the no_track title.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if ((audioService != null) && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The service's title is only set when there is no title view, no title, or the
				// placeholder, so a title already shown is kept.
				if ((trackTitleView == null) || (statusText == null) ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String currentTime = "0:00";
				// A position of -1 means none is known, and it shows as 0:00; an unknown duration
				// (-1) shows as 0:00 too.
				if (position != -1) {
					seekBar.setProgress(position);
					currentTime = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTime(currentTime);
				int duration = audioService.getDuration();
				String totalTime = "0:00";
				if (duration != -1) {
					totalTime = TimeFormatter.format(duration);
				}
				setTotalTime(totalTime);
				// A progress tick is scheduled one second out, in place of any tick already
				// posted. It keeps rescheduling itself only while the service reports playing.
				if (audioService.isPlaying()) {
					seekBar.removeCallbacks(progressUpdater);
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// Drags made by the user seek only while this list is playing, but the time label
			// follows the thumb either way; changes made by code are ignored.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && (audioService != null)) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Unlike updatePlaybackUi, this reuses the cached seek bar and only looks it up when none is
	 * cached.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Polls the service once a second. It reschedules itself only while the service reports
	 * playing, so a pause or stop ends the loop until updatePlaybackUi posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						// An unknown position (-1) is passed as is; the seek bar clamps it to its
						// minimum, and the label shows 0:00.
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Exactly one of the two buttons is visible. Pause shows only when playing and the service
	 * holds this list, so another list playing still shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlink() {
		// Stopping also forces the label visible, so a pause that ends mid-blink doesn't leave the
		// time hidden.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Toggles the current time display while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// currentTimeView is set only once setCurrentTime has looked it up; until then a tick
			// changes nothing.
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
}
