/*
 * Drives the Audio523703 screen through a ScreenHost rule that starts it, delivers its service
 * intents and stands in for the player, the cache and the media server. Each test launches the
 * screen and acts through taps, clicks, menus and context menus. It then checks the views, the
 * toasts, the player's state, the playlist manager's status and the files the app writes.
 * AsyncTask work is made synchronous before each test, and the manager's static playlist is
 * cleared after it so no list carries over. Several tests call serverDown so the remote hosts
 * refuse connections, which exercises the fallback paths.
 */
package com.fenvania.bestpopularsongs_fenvania;

import static com.fenvania.bestpopularsongs_fenvania.ScreenHost.idle;
import static com.fenvania.bestpopularsongs_fenvania.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

/**
 * The third screen run from the launcher as the system runs it, ScreenHost playing the system's
 * part. Tasks run on the calling thread; their results come through the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio523703Test {
    /**
     * Prefix of the playlist manager's action strings; appending LOAD or EXPAND gives the actions
     * that host.actions() is checked against.
     */
    private static final String MANAGER = ScreenHost.P + "Audio523703.PlaylistManager.action.";
    /**
     * Row titles in list order. The tests' row positions index into this list, so tap(1) is
     * Morning Light and position 4 is the Sunset Radio stream.
     */
    private static final List<String> ROWS = List.of("Welcome Chime", "Morning Light", "City Lights",
            "Summer Rain", "Sunset Radio");

    @Rule
    public final ScreenHost<Audio523703> host = new ScreenHost<>(Audio523703.class, 60000);
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void runTasksAtOnce() {
        // Runs every AsyncTask's background work on the calling thread, so a task finishes inside
        // the call that starts it and only its posted result waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void forgetTheList() {
        // The current playlist is static and set through a static setter, so it is cleared to keep
        // one test's list from reaching the next test's first start.
        Audio523703_PlaylistManager.setCurrentPlaylist(null);
    }

    /** The hosts stop answering: connections to them are refused. */
    private void serverDown() {
        // The proxy properties are read before the media server stops and written back after it,
        // so later HTTP connections still go to the same proxy host and port and are refused
        // there. Both must already be set, since System.setProperty throws on a null value.
        String proxyHost = System.getProperty("http.proxyHost");
        String proxyPort = System.getProperty("http.proxyPort");
        host.media.stop();
        System.setProperty("http.proxyHost", proxyHost);
        System.setProperty("http.proxyPort", proxyPort);
    }

    private Menu menu() {
        // The menu lives on the appcompat action bar, found by its library id, not on the
        // activity's own options menu.
        return ((Toolbar) host.get().findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private void menu(int id) {
        menu().performIdentifierAction(id, 0);
        // Drains the work the item started, such as delivered intents and posted results, before
        // the caller asserts.
        host.run();
    }

    @Test
    public void firstStartExpandsTheListThroughTheManagerWithTheSpinnerAndSavesIt() {
        Audio523703 activity = host.start(new Intent());
        host.deliverNext(); // the LOAD finds no saved list, so the screen has it expanded
        // Until the rest is delivered, the refresh item's action view stays expanded; this is the
        // spinner the test name refers to.
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        host.run();
        // Once the EXPAND has run, the spinner collapses, the rows appear and the manager reports
        // the list saved to its file in app storage.
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(ROWS, host.titles());
        assertTrue(host.actions().containsAll(List.of(MANAGER + "LOAD", MANAGER + "EXPAND")));
        assertEquals(PlaylistStatus.SAVED, Audio523703_PlaylistManager.getStatus(activity));
        assertTrue(app.getFileStreamPath("Audio523703_playlist.json").exists());
    }

    @Test
    public void secondStartWithinADayLoadsTheSavedList() {
        // The first launch expands and saves the list. With the server down afterwards, only the
        // saved file can supply the rows on the second launch.
        host.launch();
        serverDown();
        // Clearing the delivered intents leaves only the second launch's actions to check.
        host.delivered.clear();
        host.launch();
        assertEquals(ROWS, host.titles());
        assertTrue(host.actions().contains(MANAGER + "LOAD"));
        assertFalse(host.actions().contains(MANAGER + "EXPAND"));
    }

    @Test
    public void refreshExpandsAgainAndAnExpansionErrorStopsTheSpinner() {
        Audio523703 activity = host.launch();
        MenuItem refresh = menu().findItem(R.id.refresh);
        // Performed directly rather than through menu(int), so the expanded spinner can be seen
        // before host.run() does the work.
        menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio523703_PlaylistManager.getStatus(activity));

        // With the hosts refusing, the second expansion fails. The spinner still collapses, the
        // status becomes ERROR_EXPANDING and the rows loaded earlier stay.
        serverDown();
        menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio523703_PlaylistManager.getStatus(activity));
        assertEquals(ROWS, host.titles());
    }

    @Test
    public void controlsPlayPauseSkipAndStop() {
        Audio523703 activity = host.launch();
        AudioService service = host.player;
        // Tapping row 1 (Morning Light) starts playback and swaps the play button for pause.
        host.tap(1);
        assertTrue(service.isPlaying());
        assertEquals("Morning Light", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        host.click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        host.click(R.id.play);
        assertTrue(service.isPlaying());
        // Pausing and resuming must not start a second progress loop.
        assertEquals(1, host.progressLoops());

        // Next moves from row 1 to row 2, and prev moves back again.
        host.click(R.id.next);
        assertEquals("City Lights", host.text(R.id.track_title));
        host.click(R.id.prev);
        assertEquals("Morning Light", service.getCurrentItem().title);

        // Stop through the menu clears the title and shows the play button again.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekBarMovesThePlayerAndTheTimeBlinksWhilePaused() {
        Audio523703 activity = host.launch();
        host.tap(3);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true) at 30000 ms. idle() then runs
        // what it posted, giving the player's position and the labels 0:30 of 1:00.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        idle();
        assertEquals(30000, host.player.getPosition());
        assertEquals("0:30", host.text(R.id.time_current));
        assertEquals("1:00", host.text(R.id.time_total));

        host.click(R.id.pause);
        // After 500 ms paused, the current time has blinked off; resuming shows it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        host.click(R.id.play);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void shuffleAndRepeatShowToastsAndAreKeptAcrossARestart() {
        host.launch();
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", getTextOfLatestToast());
        // Successive repeat clicks cycle from off to the current song to all songs, each with its
        // toast.
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", getTextOfLatestToast());
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", getTextOfLatestToast());

        // A second launch must restore both modes to the menu's checked items and to the player,
        // and the menu can still set repeat back off.
        host.launch();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.player.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheStreamsListenersAndTheAssetsTags() throws Exception {
        host.launch();
        // This connection to the stream stays open while the info is fetched, so it counts as the
        // one listener (1 unique). Reading 16 bytes makes sure it is open before trackInfo, and
        // the finally block ends it even if trackInfo fails.
        HttpURLConnection listener = (HttpURLConnection) new URL("http://radio.example.com:8000/stream").openConnection();
        Dialog info;
        try {
            listener.getInputStream().read(new byte[16]);
            info = host.trackInfo(4);
        } finally {
            listener.disconnect();
        }
        // The stream's title is the row title, a blank line, then the stream name. With no artist
        // tag, the artist view is hidden.
        assertEquals("Sunset Radio\n\nsunset_drive", text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("The stream is on air\nListeners: 1 (1 unique)\n"));
        assertEquals("Live radio, all day long", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        info.dismiss();

        // Every file-descriptor data source, which is how an asset is opened, maps to "asset", so
        // metadata added under that key reaches row 0's retriever. Unset tags, album here, hide
        // their views, and a file shows no stream status.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        info = host.trackInfo(0);
        assertEquals("Welcome Chime", text(info, R.id.title_text));
        assertEquals("The Bells", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoFallsBackToTheItemOrEndsInTheFailureToast() {
        Audio523703 activity = host.launch();
        // With the server down, the stream's info falls back to the list item: title only, with no
        // stream status.
        serverDown();
        Dialog info = host.trackInfo(4);
        assertEquals("Sunset Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();

        // the progress dialog brought back with no request pending
        activity.showDialog(3);
        // Running the dialog's work finds no pending request, so it shows the failure toast and
        // removes dialog 3.
        idle();
        assertEquals("Unable to get the track info", getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getDialogById(3));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundThroughSetRingtoneService() throws Exception {
        // Mounted storage and the granted write permission let all three sound types be set
        // without any permission prompt.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.launch();
        host.contextMenu(0, "Set as ringtone");
        host.contextMenu(0, "Set as notification sound");
        host.contextMenu(0, "Set as alarm sound");
        // Each default sound's content must be the whole welcome chime asset, compared by byte
        // count.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            try (InputStream sound = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
                assertEquals(new File("src/main/assets/Audio523703/welcome_chime.wav").length(), sound.readAllBytes().length);
            }
        }
        // Row 4 is a live stream, so setting it is refused with a toast.
        host.contextMenu(4, "Set as alarm sound");
        assertEquals("A live stream can't be set as the alarm sound", getTextOfLatestToast());
    }

    @Test
    public void soundAsksForTheWriteSettingsAccessThenForStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With write-settings access denied, the choice first goes to the system settings page.
        // Storage is asked for only after that access is allowed, and the sound is set once both
        // are given.
        host.allowWriteSettings(false);
        host.launch();
        host.contextMenu(0, "Set as notification sound");
        host.allowWriteSettingsOnTheSystemPage();
        host.grantStorage();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareSendsTheTrackThenWhatIsPlaying() {
        Audio523703 activity = host.launch();
        // Sharing row 1 sends its title and its URL.
        host.contextMenu(1, "Share");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Morning Light http://music.example.com/songs/morning_light.wav",
                send.getStringExtra(Intent.EXTRA_TEXT));
        // With nothing playing, the share text names the app instead of a track.
        menu(R.id.share);
        assertEquals("Listening to Best Popular Songs",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Playing the stream in row 4 makes it the shared item, with its stream URL.
        host.tap(4);
        menu(R.id.share);
        assertEquals("Listening to Sunset Radio http://radio.example.com:8000/stream",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayThenDeleteARemoteTrack() {
        host.launch();
        String url = "http://music.example.com/songs/city_lights.wav";
        host.contextMenu(2, "Download and play");
        // Download and play ends with the player on City Lights, and the cached file has the same
        // size as the stubbed remote file.
        host.waitFor(() -> host.player.isPlaying());
        assertEquals("City Lights", host.player.getCurrentItem().title);
        File file = new File(host.cache.getPath(url));
        assertEquals(new File("stubs/media/songs/city_lights.wav").length(), file.length());

        // The delete is waited for rather than checked at once, so the file may disappear after
        // the context menu returns.
        host.contextMenu(2, "Delete downloaded file");
        host.waitFor(() -> !file.exists());
    }

    @Test
    public void pauseStopAndResetPositionActOnlyOnThePlayingRow() {
        Audio523703 activity = host.launch();
        AudioService service = host.player;
        host.tap(1);
        // Row 1 is playing at 30 s; row 2 is not playing.
        service.seekTo(30000);
        // Row 2 is not the playing row, so picking Pause on it returns false.
        assertFalse(host.pick(2, "Pause"));
        // Items with these group ids are handed straight to onContextItemSelected for row 2. Like
        // the reset below, they must leave row 1 playing at its position.
        for (int group : new int[] {16, 17}) {
            RoboMenuItem item = new RoboMenuItem(2);
            item.setGroupId(group);
            activity.onContextItemSelected(item);
        }
        host.contextMenu(2, "Play from the start next time");
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= 30000);

        // On the playing row, the reset moves the player back near the start, and Pause and Stop
        // act on the player.
        host.contextMenu(1, "Play from the start next time");
        assertTrue(service.getPosition() < 1000);
        host.contextMenu(1, "Pause");
        assertTrue(service.isPaused());
        host.contextMenu(1, "Stop");
        assertTrue(service.isStopped());
    }

    @Test
    public void launchWithAutoPlayTrackPlaysItOnceTheListIsThere() {
        // Track 3 is Summer Rain. The play waits for the list, so it starts only after host.run()
        // delivers the load.
        host.start(new Intent().putExtra("AutoPlayTrack", 3));
        host.run();
        assertTrue(host.player.isPlaying());
        assertEquals("Summer Rain", host.player.getCurrentItem().title);
    }

    @Test
    public void cacheRecordsAreBroughtInLineWithThePlayerAndTheFiles() {
        String morning = "http://music.example.com/songs/morning_light.wav";
        String city = "http://music.example.com/songs/city_lights.wav";
        // This index is written before launch under audio_cache.dat, holding a PLAYING record with
        // no player behind it and a DOWNLOADED record with no file.
        AudioCacheMap index = new AudioCacheMap(null);
        index.setState(morning, CacheItem.CacheState.PLAYING); // left by a player that is gone
        index.setState(city, CacheItem.CacheState.DOWNLOADED); // with no file
        AudioCacheService.putCache("audio_cache.dat", index);
        host.launch();
        // The launch brings both in line: PLAYING becomes STOPPED, and the download with no file
        // becomes NONE.
        assertEquals(CacheItem.CacheState.STOPPED, host.cache.getItem(morning).state);
        assertEquals(CacheItem.CacheState.NONE, host.cache.getItem(city).state);
    }
}
