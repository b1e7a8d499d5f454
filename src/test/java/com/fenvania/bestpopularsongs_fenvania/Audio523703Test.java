package com.fenvania.bestpopularsongs_fenvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.MediaHost;

/**
 * The third screen run from the launcher as the system runs it. The test plays the system's part:
 * the player and cache services are bound to the screen, and each intent the screen or a service
 * starts is delivered to its service (an IntentService's onHandleIntent runs as its worker would).
 * Tasks run on the calling thread; their results come through the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio523703Test {
    private static final String P = "com.fenvania.bestpopularsongs_fenvania.";
    private static final String MANAGER = P + "Audio523703.PlaylistManager.action.";
    private static final List<String> ROWS = List.of("Welcome Chime", "Morning Light", "City Lights",
            "Summer Rain", "Sunset Radio");

    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent bindPlayer = new Intent(P + "audio.action.START", null, app, AudioService.class);
    private final Intent bindCache = new Intent(app, AudioCacheService.class);
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final List<String> actions = new ArrayList<>();
    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audio523703> screen;
    private MediaHost host;
    private boolean hostUp;
    private int startId;

    @Before
    public void setUp() throws Exception {
        host = new MediaHost(new File("stubs/media"), "radio/sunset_drive.wav").start(0).useAsProxy();
        hostUp = true;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        player = Robolectric.buildService(AudioService.class, bindPlayer).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindPlayer,
                new ComponentName(app, AudioService.class), player.get().onBind(bindPlayer));
        cache = Robolectric.buildService(AudioCacheService.class, bindCache).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(bindCache));
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        player.destroy();
        cache.destroy();
        AudioCacheService.putCache("audio_cache.dat", null);
        Audio523703_PlaylistManager.setCurrentPlaylist(null);
        DataSource.reset();
        if (hostUp) {
            host.stop();
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The hosts stop answering: connections to them are refused. */
    private void serverDown() {
        String proxyHost = System.getProperty("http.proxyHost");
        String proxyPort = System.getProperty("http.proxyPort");
        host.stop();
        hostUp = false;
        System.setProperty("http.proxyHost", proxyHost);
        System.setProperty("http.proxyPort", proxyPort);
    }

    /** Starts the screen from the launcher; run() then does what it started. */
    private Audio523703 start(Intent intent) {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, Audio523703.class));
        screen = Robolectric.buildActivity(Audio523703.class, intent).setup();
        return screen.get();
    }

    private Audio523703 launch() {
        start(new Intent());
        run();
        return screen.get();
    }

    private void run() {
        while (step()) {
        }
    }

    /** Delivers the next started intent to its service; false when none is left. */
    private boolean step() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        actions.add(intent.getAction());
        String name = intent.getComponent().getClassName();
        if (intent.filterEquals(bindPlayer) || intent.filterEquals(bindCache)) {
            // a bind, which Robolectric lists with the started services
        } else if (name.equals(AudioService.class.getName())) {
            player.withIntent(intent).startCommand(0, ++startId);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cache.withIntent(intent).startCommand(0, ++startId);
        } else if (name.equals(Audio523703_PlaylistManager.class.getName())) {
            create(Audio523703_PlaylistManager.class, intent).onHandleIntent(intent);
        } else if (name.equals(SetRingtoneService.class.getName())) {
            create(SetRingtoneService.class, intent).onHandleIntent(intent);
        } else if (name.equals(AudioCacheLoader.class.getName())) {
            create(AudioCacheLoader.class, intent).onHandleIntent(intent);
        } else if (name.equals(AudioCacheSaver.class.getName())) {
            create(AudioCacheSaver.class, intent).onHandleIntent(intent);
        } else {
            services.add(Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, ++startId));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Runs what is started until done holds; a download runs on its own thread meanwhile. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        for (run(); !done.getAsBoolean(); run()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private <T extends android.app.Service> T create(Class<T> service, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(service, intent).create();
        services.add(controller);
        return controller.get();
    }

    private List<String> rows() {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // lays the rows out
        return ((RecyclerView) screen.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks the entry of its context menu; false when it has none such. */
    private boolean contextItem(int position, String title) {
        row(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (title.equals(entries.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                run();
                return true;
            }
        }
        menu.dismiss();
        return false;
    }

    private Menu menu() {
        return ((Toolbar) screen.get().findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private void menu(int id) {
        menu().performIdentifierAction(id, 0);
        run();
    }

    private void click(int id) {
        screen.get().findViewById(id).performClick();
        run();
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void firstStartExpandsTheListThroughTheManagerWithTheSpinnerAndSavesIt() {
        Audio523703 activity = start(new Intent());
        step(); // the LOAD finds no saved list, so the screen has it expanded
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        run();
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("Top Hits Radio", activity.getTitle().toString());
        assertEquals(ROWS, rows());
        assertTrue(actions.containsAll(List.of(MANAGER + "LOAD", MANAGER + "EXPAND")));
        assertEquals(PlaylistStatus.SAVED, Audio523703_PlaylistManager.getStatus(activity));
        assertTrue(app.getFileStreamPath("Audio523703_playlist.json").exists());
    }

    @Test
    public void secondStartWithinADayLoadsTheSavedList() {
        launch();
        serverDown();
        actions.clear();
        launch();
        assertEquals(ROWS, rows());
        assertTrue(actions.contains(MANAGER + "LOAD"));
        assertFalse(actions.contains(MANAGER + "EXPAND"));
    }

    @Test
    public void refreshExpandsAgainAndAnExpansionErrorStopsTheSpinner() {
        Audio523703 activity = launch();
        MenuItem refresh = menu().findItem(R.id.refresh);
        menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio523703_PlaylistManager.getStatus(activity));

        serverDown();
        menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio523703_PlaylistManager.getStatus(activity));
        assertEquals(ROWS, rows());
    }

    @Test
    public void controlsPlayPauseSkipAndStop() {
        Audio523703 activity = launch();
        AudioService service = player.get();
        row(1).performClick();
        run();
        assertTrue(service.isPlaying());
        assertEquals("Morning Light", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());

        click(R.id.next);
        assertEquals("City Lights", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Light", service.getCurrentItem().title);

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekBarMovesThePlayerAndTheTimeBlinksWhilePaused() {
        Audio523703 activity = launch();
        row(3).performClick();
        run();
        SeekBar bar = activity.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, player.get().getPosition());
        assertEquals("0:30", text(R.id.time_current));
        assertEquals("1:00", text(R.id.time_total));

        click(R.id.pause);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void shuffleAndRepeatShowToastsAndAreKeptAcrossARestart() {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", toast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", toast());

        launch();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.get().getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheStreamsListenersAndTheAssetsTags() throws Exception {
        launch();
        HttpURLConnection listener = (HttpURLConnection) new URL("http://radio.example.com:8000/stream").openConnection();
        try {
            listener.getInputStream().read(new byte[16]);
            contextItem(4, "Track info");
        } finally {
            listener.disconnect();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Sunset Radio\n\nsunset_drive", text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("The stream is on air\nListeners: 1 (1 unique)\n"));
        assertEquals("Live radio, all day long", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        info.dismiss();

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        contextItem(0, "Track info");
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Welcome Chime", text(info, R.id.title_text));
        assertEquals("The Bells", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoFallsBackToTheItemOrEndsInTheFailureToast() {
        Audio523703 activity = launch();
        serverDown();
        contextItem(4, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Sunset Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();

        // the progress dialog brought back with no request pending
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info", toast());
        assertEquals(null, shadowOf(activity).getDialogById(3));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundThroughSetRingtoneService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        contextItem(0, "Set as ringtone");
        contextItem(0, "Set as notification sound");
        contextItem(0, "Set as alarm sound");
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            try (InputStream sound = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
                assertEquals(new File("src/main/assets/Audio523703/welcome_chime.wav").length(), sound.readAllBytes().length);
            }
        }
        contextItem(4, "Set as alarm sound");
        assertEquals("A live stream can't be set as the alarm sound", toast());
    }

    @Test
    public void soundAsksForTheWriteSettingsAccessThenForStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio523703 activity = launch();
        contextItem(0, "Set as notification sound");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareSendsTheTrackThenWhatIsPlaying() {
        Audio523703 activity = launch();
        contextItem(1, "Share");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Morning Light http://music.example.com/songs/morning_light.wav",
                send.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.share);
        assertEquals("Listening to Best Popular Songs",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(4).performClick();
        run();
        menu(R.id.share);
        assertEquals("Listening to Sunset Radio http://radio.example.com:8000/stream",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayThenDeleteARemoteTrack() throws Exception {
        launch();
        String url = "http://music.example.com/songs/city_lights.wav";
        contextItem(2, "Download and play");
        runUntil(() -> player.get().isPlaying());
        assertEquals("City Lights", player.get().getCurrentItem().title);
        File file = new File(cache.get().getPath(url));
        assertEquals(new File("stubs/media/songs/city_lights.wav").length(), file.length());

        contextItem(2, "Delete downloaded file");
        runUntil(() -> !file.exists());
    }

    @Test
    public void pauseStopAndResetPositionActOnlyOnThePlayingRow() {
        Audio523703 activity = launch();
        AudioService service = player.get();
        row(1).performClick();
        run();
        service.seekTo(30000);
        assertFalse(contextItem(2, "Pause"));
        for (int group : new int[] {16, 17}) {
            RoboMenuItem item = new RoboMenuItem(2);
            item.setGroupId(group);
            activity.onContextItemSelected(item);
        }
        contextItem(2, "Play from the start next time");
        run();
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= 30000);

        contextItem(1, "Play from the start next time");
        assertTrue(service.getPosition() < 1000);
        contextItem(1, "Pause");
        assertTrue(service.isPaused());
        contextItem(1, "Stop");
        assertTrue(service.isStopped());
    }

    @Test
    public void launchWithAutoPlayTrackPlaysItOnceTheListIsThere() {
        start(new Intent().putExtra("AutoPlayTrack", 3));
        run();
        assertTrue(player.get().isPlaying());
        assertEquals("Summer Rain", player.get().getCurrentItem().title);
    }

    @Test
    public void cacheRecordsAreBroughtInLineWithThePlayerAndTheFiles() {
        String morning = "http://music.example.com/songs/morning_light.wav";
        String city = "http://music.example.com/songs/city_lights.wav";
        AudioCacheMap index = new AudioCacheMap(null);
        index.setState(morning, CacheItem.CacheState.PLAYING); // left by a player that is gone
        index.setState(city, CacheItem.CacheState.DOWNLOADED); // with no file
        AudioCacheService.putCache("audio_cache.dat", index);
        launch();
        assertEquals(CacheItem.CacheState.STOPPED, cache.get().getItem(morning).state);
        assertEquals(CacheItem.CacheState.NONE, cache.get().getItem(city).state);
    }
}
