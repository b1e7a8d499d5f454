package com.fenvania.bestpopularsongs_fenvania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.MediaHost;

/**
 * Audio523698 started from the launcher as the system starts it. The test plays the system's
 * part: it creates the services the screen binds and delivers every intent the screen and the
 * services start. ShadowMediaPlayer prepares every source at once; the clock stands still.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio523698Test {
    private static final String P = "com.fenvania.bestpopularsongs_fenvania.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final List<DataSource> dataSources = new ArrayList<>();
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private Intent bindPlayer;
    private Intent bindCache;
    private MediaHost host;
    private int startId;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            dataSources.add(source);
            return new ShadowMediaPlayer.MediaInfo(100_000, 0);
        });
        host = new MediaHost(new File("stubs/media"), "radio/sunset_drive.wav").start(0).useAsProxy();
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        services.add(audio);
        services.add(cache);
        // the services the screen binds, as the system gives them for its bind intents
        bindPlayer = new Intent(P + "audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindPlayer, bindPlayer.getComponent(), audio.get().onBind(bindPlayer));
        bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.get().onBind(bindCache));
    }

    @After
    public void tearDown() {
        for (ServiceController<?> s : services) s.destroy();
        AudioCacheService.putCache("audio_cache.dat", null);
        DataSource.reset();
        host.stop();
    }

    @Test
    public void opensFromTheLauncherWithTitleRowsAndControls() throws Exception {
        Audio523698 screen = launch().get();
        assertEquals("Top Songs", screen.getSupportActionBar().getTitle().toString());
        assertEquals("First Light", text(row(screen, 0), R.id.title));
        assertEquals("Sunset Radio", text(row(screen, 3), R.id.title));
        assertEquals("No track", text(screen, R.id.track_title));
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertTrue(screen.findViewById(id).isShown());
        }
    }

    @Test
    public void aRowTapPlaysThatTrackAndTheControlsFollow() throws Exception {
        Audio523698 screen = launch().get();
        row(screen, 1).performClick();
        waitFor(() -> audio.get().isPlaying());

        assertEquals("Evening Tide", text(screen, R.id.track_title));
        assertEquals("1:40", text(screen, R.id.time_total));
        assertEquals("Playing", text(row(screen, 1), R.id.state));
        assertTrue(screen.findViewById(R.id.pause).isShown());
        assertFalse(screen.findViewById(R.id.play).isShown());
    }

    @Test
    public void pauseNextPreviousSeekAndStopDriveThePlayer() throws Exception {
        Audio523698 screen = launch().get();
        row(screen, 0).performClick();
        waitFor(() -> audio.get().isPlaying());

        screen.findViewById(R.id.pause).performClick();
        waitFor(() -> audio.get().isPaused());
        assertTrue(screen.findViewById(R.id.play).isShown());
        screen.findViewById(R.id.next).performClick();
        waitFor(() -> "Evening Tide".equals(text(screen, R.id.track_title)) && audio.get().isPlaying());
        screen.findViewById(R.id.prev).performClick();
        waitFor(() -> "First Light".equals(text(screen, R.id.track_title)) && audio.get().isPlaying());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61_000, true);
        waitFor(() -> true);
        assertEquals(61_000, audio.get().getPosition());
        assertEquals("1:01", text(screen, R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        waitFor(() -> audio.get().isStopped());
        assertTrue(screen.findViewById(R.id.play).isShown());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shareSendsTheBuiltText() throws Exception {
        Audio523698 screen = launch().get();
        contextMenu(screen, 2, "Share");
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Morning Light http://music.example.com/songs/morning_light.wav",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareTextNamesTheAlbumArtistAndYearThatAreKnown() throws Exception {
        Audio523698 screen = launch().get();
        AudioItem item = audio.get().getPlaylist().getItem(0); // the screen's list, handed to the player
        String[][] cases = {{"A", "B", "Y", "First Light (A, B, Y)"}, {"", "B", "Y", "First Light (B, Y)"},
                {"A", "", "Y", "First Light (A, Y)"}, {"", "", "Y", "First Light (Y)"}, {null, null, null, "First Light"}};
        for (String[] c : cases) {
            item.album = c[0];
            item.artist = c[1];
            item.year = c[2];
            contextMenu(screen, 0, "Share");
            assertEquals("Listening to " + c[3], shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
        item.title = "";
        contextMenu(screen, 0, "Share");
        assertEquals("Listening to first_light.wav", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatShowTheirToastAndSurviveARestart() throws Exception {
        ActivityController<Audio523698> first = launch();
        String[] toasts = {"Repeating the current song", "Repeating all songs"};
        for (String toast : toasts) {
            first.get().findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        first.get().findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        first.pause().stop().destroy();

        Audio523698 screen = launch().get();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsAnAssetsArtistAlbumAndYear() throws Exception {
        long offset;
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio523698/playlist_963426_794747_523698/first_light.wav")) {
            offset = fd.getStartOffset();
        }
        // the retriever knows a descriptor by where its data starts
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        DataSource asset = DataSource.toDataSource(new FileDescriptor(), offset, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Choir");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Early Hours");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        Audio523698 screen = launch().get();

        contextMenu(screen, 0, "Track info");
        Dialog info = trackInfo();
        assertEquals("First Light", text(info, R.id.title_text));
        assertEquals("Dawn Choir", text(info, R.id.artist_text));
        assertEquals("Early Hours", text(info, R.id.album_text));
        assertEquals("2021", text(info, R.id.year_text));
        assertFalse(info.findViewById(R.id.shoutcast_text).isShown());
    }

    @Test
    public void trackInfoShowsTheLiveStreamsListenersAndSongTitle() throws Exception {
        HttpURLConnection listener = (HttpURLConnection) new URL("http://radio.example.com:8000/stream").openConnection();
        try {
            listener.getInputStream().read(new byte[16]);
            Audio523698 screen = launch().get();
            contextMenu(screen, 3, "Track info");
            Dialog info = trackInfo();
            assertEquals("Sunset Radio\n\nsunset_drive", text(info, R.id.title_text));
            assertEquals("The stream is on air\nListeners: 1 (1 unique)\nMost listeners at once: 1\n"
                    + "Room for 32 listeners\nBitrate: 128 kbit/s", text(info, R.id.shoutcast_text));
            assertFalse(info.findViewById(R.id.artist_text).isShown());
        } finally {
            listener.disconnect();
        }
    }

    @Test
    public void trackInfoWithoutDetailsShowsTheItemOrAToast() throws Exception {
        Audio523698 screen = launch().get();
        // no item to look up: the progress dialog goes, with a toast
        screen.showDialog(3);
        waitFor(() -> true);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3)); // removed (Robolectric's removeDialog leaves it on screen)

        // an asset that can't be opened: the item's own title and description
        screen.trackInfoItem = new AudioItem("Lost", "Not in the assets", "lost.wav", AudioItem.Source.ASSET);
        screen.showDialog(3);
        Dialog info = trackInfo();
        assertEquals("Lost", text(info, R.id.title_text));
        assertEquals("Not in the assets", text(info, R.id.description_text));
        assertFalse(info.findViewById(R.id.artist_text).isShown());
        dismiss(screen, info);

        // a stream whose url names no web server: its title only, and that url is not asked again
        AudioItem radio = new AudioItem("Pirate Radio", "", "rtsp://radio.example.com/live", AudioItem.Source.STREAM);
        screen.trackInfoItem = radio;
        screen.showDialog(3);
        info = trackInfo();
        assertEquals("Pirate Radio", text(info, R.id.title_text));
        assertFalse(info.findViewById(R.id.shoutcast_text).isShown());
        assertEquals(radio.url, screen.lastBadHtml);
        dismiss(screen, info);
        screen.trackInfoItem = radio;
        screen.showDialog(3);
        assertNull(screen.trackInfoTask);
        assertEquals("Pirate Radio", text(trackInfo(), R.id.title_text));
    }

    @Test
    public void ringtoneNotificationAndAlarmSetTheSystemDefaultButNotFromALiveStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio523698 screen = launch().get();

        contextMenu(screen, 0, "Set as ringtone");
        // the system's page where the user lets the app write settings
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // then the storage permission
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream in = app.getContentResolver().openInputStream(ringtone);
                InputStream asset = app.getAssets().open("Audio523698/playlist_963426_794747_523698/first_light.wav")) {
            assertArrayEquals(asset.readAllBytes(), in.readAllBytes());
        }

        contextMenu(screen, 1, "Set as notification sound");
        waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);

        contextMenu(screen, 3, "Set as alarm sound");
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileAndDeleteRemovesIt() throws Exception {
        String url = "http://music.example.com/songs/morning_light.wav";
        Audio523698 screen = launch().get();
        contextMenu(screen, 2, "Download and play");
        waitFor(() -> audio.get().isPlaying());

        File file = new File(cache.get().getCachePath(cache.get().getItem(url).fileName));
        assertTrue(file.exists());
        assertEquals(DataSource.toDataSource(file.getPath()), dataSources.get(dataSources.size() - 1));
        assertEquals("Morning Light", text(screen, R.id.track_title));

        contextMenu(screen, 2, "Delete downloaded file");
        waitFor(() -> !file.exists());
    }

    @Test
    public void onStartTheCacheEntriesFollowTheirFiles() throws Exception {
        String url = "http://music.example.com/songs/morning_light.wav";
        ActivityController<Audio523698> screen = launch();
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        map.setPath(url, "morning_light.wav");
        map.setState(url, CacheItem.CacheState.DOWNLOADED);
        File file = new File(cache.get().getCachePath("morning_light.wav"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[16]);

        screen.pause().stop().restart().resume();
        waitFor(() -> map.getCacheItem(url).pinned);
        assertTrue(file.delete());
        screen.pause().stop().restart().resume();
        waitFor(() -> !map.getCacheItem(url).pinned);
    }

    private ActivityController<Audio523698> launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent launch = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(Audio523698.class.getName())) {
                launch = new Intent(main).setClassName(app, info.activityInfo.name);
            }
        }
        assertNotNull(launch);
        ActivityController<Audio523698> controller = Robolectric.buildActivity(Audio523698.class, launch).setup();
        waitFor(() -> true);
        return controller;
    }

    /** Long-presses the row and picks the entry of its context menu. */
    private void contextMenu(Audio523698 screen, int position, String entry) throws Exception {
        row(screen, position).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView list = ((android.app.AlertDialog) menu).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(list.getAdapter().getItem(i).toString())) {
                shadowOf(list).performItemClick(i);
                waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no " + entry);
    }

    /** Robolectric prepares a managed dialog only when it creates it, so the used one is dropped. */
    private static void dismiss(Audio523698 screen, Dialog info) {
        info.dismiss();
        screen.removeDialog(2);
    }

    /** Waits for the track info dialog that follows the progress dialog. */
    private Dialog trackInfo() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static View row(Audio523698 screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // scrolled into view, as a user would
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Audio523698 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Plays the system's part: runs the main looper and delivers each started service's intent. */
    private void waitFor(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            // Robolectric lists bind intents with the started ones; the system starts no service for them
            if (started != null) {
                if (!started.filterEquals(bindPlayer) && !started.filterEquals(bindCache)) deliver(started);
                continue;
            }
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (type == AudioService.class) {
            audio.withIntent(intent).startCommand(0, ++startId);
        } else if (type == AudioCacheService.class) {
            cache.withIntent(intent).startCommand(0, ++startId);
        } else {
            ServiceController<?> controller = Robolectric.buildService((Class<? extends Service>) type, intent).create();
            services.add(controller);
            if (controller.get() instanceof IntentService) {
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(controller.get(), intent);
            } else {
                controller.startCommand(0, 1);
            }
        }
    }
}
