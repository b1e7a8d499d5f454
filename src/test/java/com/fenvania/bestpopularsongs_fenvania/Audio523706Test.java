package com.fenvania.bestpopularsongs_fenvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.MediaHost;

/**
 * The Audio523706 screen opened from the launcher and used as a user does, with the stand-in
 * hosts up. The test plays the system's part: it hands the services the screen starts their
 * intents, and gives its bindings the player and cache services. Background tasks run at once.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio523706Test {
    private static final String P = "com.fenvania.bestpopularsongs_fenvania.";
    private static final String SINGLE = "http://music.example.com/songs/summer_rain.wav";
    private static final List<String> TITLES = Arrays.asList("Harbour Bells", "Summer Rain (single)",
            "Morning Light", "City Lights", "Summer Rain", "Sunset Drive Radio");

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<DataSource> played = new ArrayList<>();
    private MediaHost host;
    private ActivityController<Audio523706> screen;
    private AudioService player;
    private AudioCacheService cache;
    private int startId;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new MediaHost(new File("stubs/media"), "radio/sunset_drive.wav").start(0).useAsProxy();
        player = bindable(AudioService.class, "audio.action.START");
        cache = bindable(AudioCacheService.class, "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        for (ServiceController<? extends Service> service : running.values()) service.destroy();
        AudioCacheService.putCache("audio_cache.dat", null);
        DataSource.reset();
        host.stop();
    }

    @Test
    public void listExpandsIsSavedAndReloads() throws Exception {
        Audio523706 first = launch();
        assertEquals("Hits and Radio", first.getSupportActionBar().getTitle());
        assertEquals(TITLES, titles());
        assertTrue(app.getFileStreamPath("Audio523706_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio523706_PlaylistManager.getStatus(first));

        // a new process: the manager holds no list
        screen.pause().stop().destroy();
        Audio523706_PlaylistManager.setCurrentPlaylist(null);
        List<String> actions = new ArrayList<>();
        screen = Robolectric.buildActivity(Audio523706.class, launcher()).setup();
        for (Intent intent; (intent = runNext()) != null; ) actions.add(intent.getAction());
        assertTrue(actions.contains(P + "Audio523706.PlaylistManager.action.LOAD"));
        assertFalse(actions.contains(P + "Audio523706.PlaylistManager.action.EXPAND"));
        assertEquals(TITLES, titles());
    }

    @Test
    public void refreshExpandsTheListAgainBehindTheSpinner() throws Exception {
        Audio523706 activity = launch();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(P + "Audio523706.PlaylistManager.action.EXPAND",
                shadowOf(app).peekNextStartedService().getAction());
        assertTrue(spinnerShown(activity.getWindow().getDecorView()));
        runServices();
        assertFalse(spinnerShown(activity.getWindow().getDecorView()));
        assertEquals(TITLES, titles());
    }

    @Test
    public void controlsPlayPauseSkipSeekAndStop() throws Exception {
        Audio523706 activity = launch();
        tap(row(0));
        assertEquals("Harbour Bells", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        tap(activity.findViewById(R.id.pause));
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        tap(activity.findViewById(R.id.play));
        tap(activity.findViewById(R.id.next));
        assertEquals("Summer Rain (single)", text(R.id.track_title));
        tap(activity.findViewById(R.id.prev));
        assertEquals("Harbour Bells", text(R.id.track_title));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        idle();
        assertEquals(5000, player.getPosition());
        assertEquals("0:05", text(R.id.time_current));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        runServices();
        assertTrue(player.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatToastAndAreKeptAcrossARestart() throws Exception {
        Audio523706 activity = launch();
        tap(activity.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(activity.findViewById(R.id.indicator_repeat));
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        tap(activity.findViewById(R.id.indicator_repeat));
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

        screen.pause().stop().destroy();
        activity = launch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        tap(activity.findViewById(R.id.indicator_repeat));
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        tap(activity.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionDialogsLeadToTheAlarmSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Audio523706 activity = launch();

        pick(0, R.string.audio_context_menu_alarm_sound);
        confirm(R.string.write_settings_permission_request);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // the user allows it in the settings screen and comes back
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

        confirm(R.string.file_save_permission_request);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void setsTheRingtoneNotificationAndAlarmSoundButNotAStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        int[][] cases = {{R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE},
                {R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION},
                {R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM}};
        for (int[] c : cases) {
            pick(0, c[0]);
            runServices();
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, c[1]).toString().startsWith("content://"));
        }
        pick(5, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndTheLiveStream() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harbour Band");
        ShadowMediaMetadataRetriever.addMetadata(SINGLE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        Dialog info = trackInfo(0);
        assertEquals("Harbour Bells", text(info, R.id.title_text));
        assertEquals("Harbour Band", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals("A short chime that comes with the app", text(info, R.id.description_text));

        info = trackInfo(1);
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        info = trackInfo(5);
        assertEquals("Sunset Drive Radio\n\nsunset_drive", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("The stream is on air\nListeners: "));
        assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 128 kbit/s"));
    }

    @Test
    public void progressDialogWithNoTrackEndsInTheFailureToast() throws Exception {
        Audio523706 activity = launch();
        activity.showDialog(3);
        idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getDialogById(3));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        Audio523706 activity = launch();
        pick(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Summer Rain (single) " + SINGLE, share.getStringExtra(Intent.EXTRA_TEXT));

        tap(row(5));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        assertEquals("Listening to Sunset Drive Radio http://radio.example.com:8000/stream",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        launch();
        pick(1, R.string.audio_context_menu_download_and_play);
        runServices();
        // the download's end starts the player with the screen's play intent
        waitFor(() -> cache.getItem(SINGLE).state == CacheItem.CacheState.DOWNLOADED);
        runServices();
        File file = new File(cache.getPath(SINGLE));
        assertTrue(file.exists());
        assertTrue(player.isPlaying());
        assertEquals("Summer Rain (single)", text(R.id.track_title));
        assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));
    }

    @Test
    public void cancelStopsTheDownloadUnderWay() throws Exception {
        launch();
        pick(1, R.string.audio_context_menu_download);
        pick(1, R.string.audio_context_menu_cancel_download);
        // a slow network: the download's request is answered only after the cancel has arrived
        try (ServerSocket gate = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            gate.setSoTimeout(10_000);
            System.setProperty("http.proxyPort", String.valueOf(gate.getLocalPort()));
            assertEquals(FileDownloader.class.getName(), runNext().getComponent().getClassName());
            try (Socket held = gate.accept()) {
                assertEquals(P + "FileDownloader.action.CANCEL", runNext().getAction());
                InputStream request = held.getInputStream();
                for (int n = 0, c; n < 4 && (c = request.read()) != -1; ) {
                    n = c == "\r\n\r\n".charAt(n) ? n + 1 : c == '\r' ? 1 : 0;
                }
                OutputStream out = held.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: 4\r\n\r\nRIFF")
                        .getBytes(StandardCharsets.US_ASCII));
                out.flush();
                waitFor(() -> cache.getItem(SINGLE).state == CacheItem.CacheState.CANCELLED);
            }
        }
        assertFalse(new File(cache.getPath(SINGLE)).exists());
    }

    @Test
    public void resetPositionStartsThePlayingTrackOver() throws Exception {
        launch();
        tap(row(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(R.id.time_current));
        cache.setProgress(SINGLE, 3000);
        pick(1, R.string.audio_context_menu_reset_position);
        assertTrue(player.getPosition() < 1000);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, cache.getItem(SINGLE).position);
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        launch();
        pick(1, R.string.audio_context_menu_download);
        runServices();
        waitFor(() -> cache.getItem(SINGLE).state == CacheItem.CacheState.DOWNLOADED);
        File file = new File(cache.getPath(SINGLE));
        assertTrue(file.exists());

        pick(1, R.string.audio_context_menu_delete_cached_file);
        assertFalse(file.exists());
        assertFalse(cache.getItem(SINGLE).pinned);
        assertEquals(CacheItem.CacheState.READY, cache.getItem(SINGLE).state);
    }

    @Test
    public void oneProgressLoopRunsAtATimeAndNoneAfterStop() throws Exception {
        launch();
        tap(row(0));
        screen.pause().stop();
        screen.restart().start().resume();
        runServices();
        assertEquals(1, progressLoops());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, progressLoops());
        screen.pause().stop();
        assertEquals(0, progressLoops());
        screen.destroy();
        screen = null;
    }

    /** The screen's runnables queued on the main thread: here, its seek bar's progress loops. */
    private int progressLoops() throws Exception {
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        int count = 0;
        for (Message m = (Message) head.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m)) {
            if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(Audio523706.class.getName())) {
                count++;
            }
        }
        return count;
    }

    private <T extends Service> T bindable(Class<T> type, String action) {
        Intent bind = new Intent(P + action, null, app, type);
        ServiceController<T> controller = Robolectric.buildService(type, bind).create();
        running.put(type.getName(), controller);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                controller.get().onBind(bind));
        return controller.get();
    }

    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, Audio523706.class));
    }

    private Audio523706 launch() throws Exception {
        screen = Robolectric.buildActivity(Audio523706.class, launcher()).setup();
        runServices();
        return screen.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runServices() throws Exception {
        while (runNext() != null) {
        }
    }

    /**
     * The system's part: the next intent started goes to its service (an IntentService's to
     * onHandleIntent, as on its worker thread). Returns it, or null when none is left.
     */
    private Intent runNext() throws Exception {
        idle();
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) return null;
        String name = intent.getComponent().getClassName();
        Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
        if (IntentService.class.isAssignableFrom(type)) {
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(controller.get(), intent);
            controller.destroy();
        } else {
            if (!running.containsKey(name)) running.put(name, Robolectric.buildService(type, intent).create());
            running.get(name).withIntent(intent).startCommand(0, ++startId);
        }
        idle();
        return intent;
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private List<String> titles() {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) titles.add(adapter.getItem(i).title);
        return titles;
    }

    private View row(int position) {
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(View view) throws Exception {
        assertTrue(view.performClick());
        runServices();
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Long-presses the row, as a user does, and picks an item of its context menu. */
    private void pick(int position, int item) throws Exception {
        row(position).performLongClick();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (app.getString(item).equals(menu.getItemAtPosition(i).toString())) {
                menu.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no " + app.getString(item));
    }

    /** Checks the shown confirm dialog's text and buttons, and presses OK. */
    private void confirm(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(message), text(dialog, android.R.id.message));
        assertEquals(app.getString(android.R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(app.getString(android.R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        idle();
    }

    /**
     * Track info from the row's context menu of a newly opened screen (Robolectric prepares a
     * managed dialog only when it creates it): the progress dialog, then the info dialog.
     */
    private Dialog trackInfo(int position) throws Exception {
        if (screen != null) screen.pause().stop().destroy();
        launch();
        pick(position, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertEquals(null, shadowOf(screen.get()).getDialogById(3));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Whether the refresh spinner (a plain ProgressBar, unlike the seek bar) shows. */
    private static boolean spinnerShown(View view) {
        if (view.getClass() == ProgressBar.class) return view.isShown();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spinnerShown(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }
}
