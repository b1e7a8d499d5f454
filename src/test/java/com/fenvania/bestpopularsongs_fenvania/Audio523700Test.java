package com.fenvania.bestpopularsongs_fenvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.MediaHost;

/**
 * Audio523700 opened from the launcher and used as a user does: taps, the rows' context menu,
 * the options menu. The test plays the system's part, handing each service the screen starts its
 * intent; the stand-in host serves the remote songs and the radio stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio523700Test {
    private static final String P = "com.fenvania.bestpopularsongs_fenvania.";
    private static final String SONG = "http://music.example.com/songs/morning_light.wav";
    private static final String OTHER_SONG = "http://music.example.com/songs/city_lights.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;
    private ServiceController<FileDownloader> downloader;
    private ActivityController<Audio523700> screen;
    private MediaHost host;
    private int startId;

    @Before
    public void setUp() throws Exception {
        host = new MediaHost(new File("stubs/media"), "radio/sunset_drive.wav").start(0).useAsProxy();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200_000, 0));
        player = bindable(AudioService.class, "audio.action.START");
        cache = bindable(AudioCacheService.class, "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        AudioCacheService.putCache(AudioCacheMap.SHARED_FILE, null);
        DataSource.reset();
        host.stop();
    }

    // --- jobs

    @Test
    public void opensFromTheLauncherWithTitleRowsAndControls() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertTrue(app.getPackageManager().queryIntentActivities(launcher, 0).stream()
                .anyMatch(info -> info.activityInfo.name.equals(Audio523700.class.getName())));
        Audio523700 activity = open();
        assertEquals("Evening Mix", activity.getSupportActionBar().getTitle().toString());
        assertEquals(5, rows().getAdapter().getItemCount());
        assertEquals("Evening Chime", rowText(0, R.id.title));
        assertEquals("Live radio", rowText(4, R.id.description));
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void rowTapAndButtonsPlayPauseSkipAndStop() {
        Audio523700 activity = open();
        tap(1);
        AudioService service = player.get();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Night Bells", text(R.id.track_title));
        assertEquals("Playing", rowText(1, R.id.state));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        click(R.id.next);
        assertEquals("Morning Light", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Evening Chime", service.getNowPlayingText());

        shadowOf(activity).clickMenuItem(R.id.stop);
        deliver();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekBarAndTimesFollowThePlayer() {
        Audio523700 activity = open();
        tap(2);
        assertEquals("3:20", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("0:04", text(R.id.time_current));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        seekBar.setProgress(90_000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90_000, true);
        idle();
        assertEquals(90_000, player.get().getPosition());
        assertEquals("1:30", text(R.id.time_current));

        // paused, the time blinks until playing again
        click(R.id.pause);
        View time = activity.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        click(R.id.play);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatShowToastsAndAreKeptAcrossARestart() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());

        screen.pause().stop().destroy();
        player.get().setPlaylist(null);
        Audio523700 again = open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
        Menu menu = shadowOf(again).getOptionsMenu();
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        shadowOf(again).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.get().getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTagsOfAssetAndFileAndTheStreamsStatus() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Chimes");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Evenings");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Day Singers");
        open();

        Dialog info = trackInfo(0);
        assertEquals("Evening Chime", dialogText(info, R.id.title_text));
        assertEquals("The Chimes", dialogText(info, R.id.artist_text));
        assertEquals("Evenings", dialogText(info, R.id.album_text));
        assertEquals("2021", dialogText(info, R.id.year_text));
        assertEquals("A short chime, stored in the app", dialogText(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertNull(screen.get().pendingItem);
        close(info);

        // Robolectric prepares a managed dialog only when it first makes it, a device each time it
        // is shown: each lookup here gets a new screen
        screen.recreate();
        info = trackInfo(2);
        assertEquals("Day Singers", dialogText(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        close(info);

        screen.recreate();
        HttpURLConnection listener = (HttpURLConnection) new URL("http://radio.example.com:8000/stream").openConnection();
        try {
            listener.getInputStream().read(new byte[16]);
            info = trackInfo(4);
            assertEquals("Sunset Drive Radio" + System.lineSeparator() + System.lineSeparator() + "sunset_drive",
                    dialogText(info, R.id.title_text));
            String status = dialogText(info, R.id.shoutcast_text);
            assertTrue(status, status.startsWith("The stream is on air" + System.lineSeparator() + "Listeners: 1 (1 unique)"));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        } finally {
            listener.disconnect();
        }
    }

    @Test
    public void trackInfoOfAnAssetThatCantBeOpenedOrOfALostLookup() throws Exception {
        // the player still holds this screen's list from an earlier run, with an asset the app lacks
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio523700.class.getName(), "Evening Mix");
        builder.path = "Audio523700/playlist_963426_794747_523700";
        player.get().setPlaylist(builder.addTracks(new String[] {"lost_chime.wav"}, new String[] {"Lost Chime"},
                new String[] {"No longer in the app"}, new String[] {"asset"}).build());
        Audio523700 activity = open();

        Dialog info = trackInfo(0);
        assertEquals("Lost Chime", dialogText(info, R.id.title_text));
        assertEquals("No longer in the app", dialogText(info, R.id.description_text));
        assertEquals("No track", text(R.id.track_title));
        close(info);

        // the screen is recreated after the lookup ended but before its result was shown; the
        // system then shows the loading dialog again (Robolectric keeps no managed dialogs across
        // a recreate, so the test shows it)
        pick(0, "Track info");
        screen.recreate();
        screen.get().showDialog(3);
        idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen.get()).getDialogById(3));
        assertFalse(screen.get().showingTrackInfo);
    }

    @Test
    public void setAsSoundAsksForBothPermissionsThenHandsTheTrackToTheRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        Audio523700 activity = open();
        choose(0, "Set as ringtone");
        confirm();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + P.substring(0, P.length() - 1), settings.getDataString());
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertSound("Evening Chime", RingtoneManager.TYPE_RINGTONE);

        choose(1, "Set as notification sound");
        assertSound("Night Bells", RingtoneManager.TYPE_NOTIFICATION);
        choose(2, "Set as alarm sound");
        assertSound("Morning Light", RingtoneManager.TYPE_ALARM);
        choose(4, "Set as alarm sound");
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The screen handed SetRingtoneService the track, its folder and the sound type. */
    private void assertSound(String title, int type) {
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(title, ((AudioItem) set.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
        assertEquals("Audio523700/playlist_963426_794747_523700", set.getStringExtra(SetRingtoneService.AUDIO_FOLDER));
        assertEquals(type, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
    }

    @Test
    public void shareSendsTheTrackOrWhatIsPlaying() {
        Audio523700 activity = open();
        choose(2, "Share");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Morning Light " + SONG, send.getStringExtra(Intent.EXTRA_TEXT));

        tap(0);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Evening Chime", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayDownloadsThenPlaysTheSong() throws Exception {
        open();
        choose(2, "Download and play");
        deliver();
        waitFor(() -> player.get().isPlaying());
        assertEquals("Morning Light", player.get().getNowPlayingText());
        CacheItem item = cache.get().getItem(SONG);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(new File(cache.get().getCachePath(item.fileName)).exists());
        assertEquals("DOWNLOADED", rowText(2, R.id.state));
    }

    @Test
    public void downloadResetPositionAndDeleteOfARemoteFile() throws Exception {
        open();
        choose(3, "Download");
        deliver();
        waitFor(() -> cache.get().getItem(OTHER_SONG).state == CacheItem.CacheState.DOWNLOADED);
        File file = new File(cache.get().getCachePath(cache.get().getItem(OTHER_SONG).fileName));
        assertTrue(file.exists());
        assertFalse(player.get().isPlaying());
        restart();
        assertEquals("DOWNLOADED", rowText(3, R.id.state));

        cache.get().setProgress(OTHER_SONG, 42_000);
        choose(3, "Play from the start next time");
        assertEquals(0, cache.get().getItem(OTHER_SONG).position);

        choose(3, "Delete downloaded file");
        waitFor(() -> !file.exists());
        assertFalse(cache.get().getItem(OTHER_SONG).pinned);
        restart();
        assertEquals(View.GONE, row(3).findViewById(R.id.state).getVisibility());
    }

    @Test
    public void cancelStopsADownloadThatHasNotFinished() throws Exception {
        // the downloader is still busy with a recording of the radio, so the song waits its turn
        String radio = "http://radio.example.com:8000/stream";
        open();
        cache.get().queueDownload(radio);
        choose(2, "Download");
        choose(2, "Cancel download");
        deliver();
        cache.get().cancelDownload(radio);
        waitFor(() -> cache.get().getItem(SONG).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(cache.get().getPath(SONG)).exists());
        restart();
        assertEquals("CANCELLED", rowText(2, R.id.state));
    }

    @Test
    public void cacheSyncKeepsDownloadedFilesAndLetsGoOfMissingOnes() throws Exception {
        File kept = new File(app.getFilesDir(), "audio_cache/city_lights.wav");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), new byte[16]);
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setPath(SONG, "morning_light.wav");
        saved.setPinned(SONG, true);
        saved.setState(SONG, CacheItem.CacheState.DOWNLOADED);
        saved.setPath(OTHER_SONG, kept.getPath());
        saved.setState(OTHER_SONG, CacheItem.CacheState.DOWNLOADED);
        saved.write(app, AudioCacheMap.SHARED_FILE);

        open();
        restart();
        waitFor(() -> cache.get().getItem(OTHER_SONG).pinned);
        assertFalse(cache.get().getItem(SONG).pinned);
        assertEquals("DOWNLOADED", rowText(3, R.id.state));
    }

    // --- helpers

    /** A created service that the screen's bindService with this action connects to. */
    private <T extends Service> ServiceController<T> bindable(Class<T> type, String action) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.add(controller);
        Intent bind = new Intent(P + action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type),
                controller.get().onBind(bind));
        return controller;
    }

    private Audio523700 open() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Audio523700.class);
        screen = Robolectric.buildActivity(Audio523700.class, launch).setup();
        idle();
        deliver();
        return screen.get();
    }

    /** The user leaves the screen and comes back to it. */
    private void restart() {
        screen.pause().stop().restart().start().resume();
        idle();
        deliver();
    }

    /** The user's switch on the system's "modify system settings" screen. */
    private void allowWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the system's part: each service a component started gets its intent. */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                player.withIntent(intent).startCommand(0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.withIntent(intent).startCommand(0, ++startId);
            } else if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class).create();
                    services.add(downloader);
                }
                downloader.withIntent(intent).startCommand(0, ++startId);
            } else {
                handle(intent);
            }
            idle();
        }
    }

    /** An IntentService runs the intent on its worker thread; the test runs it here. */
    private void handle(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            ServiceController<?> controller = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create();
            services.add(controller);
            Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(controller.get(), intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            deliver();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private RecyclerView rows() {
        return screen.get().findViewById(R.id.recycler);
    }

    /** The row as drawn now, scrolled into view. */
    private View row(int position) {
        RecyclerView rows = rows();
        rows.scrollToPosition(position);
        rows.measure(View.MeasureSpec.makeMeasureSpec(rows.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rows.getHeight(), View.MeasureSpec.EXACTLY));
        rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getBottom());
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private void tap(int position) {
        row(position).performClick();
        idle();
        deliver();
    }

    private void click(int id) {
        screen.get().findViewById(id).performClick();
        idle();
        deliver();
    }

    /** Long-presses the row and picks the context menu entry, as a user does. */
    private void choose(int position, String entry) {
        pick(position, entry);
        idle();
    }

    /** choose, but what the entry posts has not run yet. */
    private void pick(int position, String entry) {
        row(position).performLongClick();
        idle();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (entry.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        fail("no entry " + entry);
    }

    /** Picks Track info and waits for the lookup to show the info dialog. */
    private Dialog trackInfo(int position) throws InterruptedException {
        choose(position, "Track info");
        waitFor(() -> screen.get().showingTrackInfo && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private static void close(Dialog info) {
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** OK on the screen's confirm dialog. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
