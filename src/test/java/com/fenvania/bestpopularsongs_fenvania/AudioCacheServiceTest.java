/*
 * Drives AudioCacheService and the services it starts under Robolectric. Each intent the app
 * starts is taken from the shadow application's started-service queue, and the matching service is
 * run by hand, so download, delete, save, load, merge, cancel and update are checked from end to
 * end against files in a temporary folder. setUp writes a 200,000-byte song and an HTML page there
 * and starts MediaHost over them. It also collects every cache, downloader and updater broadcast
 * into one list that await polls. send creates the cache service once and reuses it for later
 * intents, and tearDown destroys every controller built and clears the map kept for
 * audio_cache.dat, so no test sees another's state.
 */
package com.fenvania.bestpopularsongs_fenvania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import stubs.MediaHost;

/**
 * AudioCacheService and its helper services, started by intents as the system starts them: the
 * test plays the system's part, taking each started intent and running its service.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for every action and extra name. The filter and the intents append suffixes to it, so
     * a mistyped suffix shows only as a broadcast that never arrives and an await that times out.
     */
    private static final String P = "com.fenvania.bestpopularsongs_fenvania.";
    /**
     * The host serves this URL from songs/song.mp3 in the temp folder, so downloaded bytes are
     * compared with the array written there.
     */
    private static final String SONG = "http://music.example.com/songs/song.mp3";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Matching broadcasts in arrival order. find returns the first one with a given action, so a
     * test that repeats a step must clear this list first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Every controller built during a test, including downloaders, savers and loaders built
     * outside send, so tearDown can destroy them all.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * The one cache service controller. It is null until send first runs and is set back to null
     * when a test imitates a new process, so the next send builds a fresh service.
     */
    private ServiceController<AudioCacheService> cache;
    private MediaHost host;
    private byte[] song;

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same 200,000 bytes on every run, and random content makes any
        // truncated or reordered copy fail assertArrayEquals.
        song = new byte[200_000];
        new Random(1).nextBytes(song);
        Files.createDirectories(folder.getRoot().toPath().resolve("songs"));
        Files.write(folder.getRoot().toPath().resolve("songs/song.mp3"), song);
        Files.write(folder.getRoot().toPath().resolve("page.html"), "<html></html>".getBytes(StandardCharsets.UTF_8));
        // Built over the temp folder root. The tests reach it through music.example.com URLs and
        // expect the song bytes, text/html for page.html and a 404 for a missing file.
        host = new MediaHost(folder.getRoot(), "songs/song.mp3").start(0).useAsProxy();

        // Covers all six cache results plus the downloader's PROGRESS and the updater's SAVED.
        // Every category of an intent must appear in the filter, so CATEGORY_DEFAULT is added to
        // match broadcasts that carry it.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ERROR", "DELETED", "ALREADY_IN_CACHE", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "AudioCacheUpdater.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistering first means services destroyed below add nothing to the list. putCache
        // with null clears the in-memory map for audio_cache.dat, which would otherwise carry into
        // the next test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> service : services) service.destroy();
        AudioCacheService.putCache("audio_cache.dat", null);
        host.stop();
    }

    @Test
    public void downloadLeavesTheFileDownloadedAndFiresAutoplay() throws Exception {
        // Targets a component the app does not have, so firing it only records a started test.PLAY
        // intent, which is read back below.
        PendingIntent play = PendingIntent.getService(app, 0, new Intent("test.PLAY").setClassName(app, "test.Player"), 0);
        AudioCacheService service = send(download(SONG).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play));
        // The cache service hands the download to FileDownloader; runDownloader takes that intent
        // off the queue and runs it.
        runDownloader();

        // The path comes from the DOWNLOADED broadcast's TO_PATH extra. It must also equal the
        // item's cache path, which lies under files/audio_cache.
        File file = new File(await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        CacheItem item = service.getItem(SONG);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals(new File(app.getFilesDir(), "audio_cache/song.mp3").getPath(), service.getCachePath(item.fileName));
        assertEquals(file.getPath(), service.getCachePath(item.fileName));
        // runDownloader already took the FileDownloader intent, so the next queued start must be
        // the autoplay target.
        assertEquals("test.PLAY", shadowOf(app).getNextStartedService().getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfHtmlOr404EndsInErrorAndLeavesNoFile() throws Exception {
        // Each pair is a URL and a text the error message must contain: the content type for the
        // HTML page, the status for the missing file.
        String[][] cases = {{"http://music.example.com/page.html", "text/html"}, {"http://music.example.com/none.mp3", "404"}};
        for (String[] c : cases) {
            // Cleared each round, because find returns the first match, which would otherwise be
            // the previous case's ERROR.
            broadcasts.clear();
            AudioCacheService service = send(download(c[0]));
            runDownloader();

            Intent error = await(P + "AudioCache.broadcast.ERROR");
            assertEquals(c[0], error.getStringExtra(P + "extra.FILE"));
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(c[1]));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(c[0]).state);
            // getPath gives where the file would have been written; nothing may remain there after
            // the error.
            assertFalse(new File(service.getPath(c[0])).exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        send(download(SONG));
        runDownloader();
        File file = new File(await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));

        // Sent to the same service instance. The item stays in the map, unpinned and back in
        // READY, while its file is removed.
        AudioCacheService service = send(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", SONG));
        assertEquals(file.getPath(), await(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.getItem(SONG).pinned);
        assertEquals(CacheItem.CacheState.READY, service.getItem(SONG).state);
    }

    @Test
    public void saveThenLoadInANewServiceBringsTheItemsBack() throws Exception {
        AudioCacheService first = send(download(SONG));
        runDownloader();
        await(P + "AudioCache.broadcast.DOWNLOADED");
        // A playback position and a second, never-downloaded item are added so the reload also
        // checks position and a QUEUED state.
        first.setProgress(SONG, 1234);
        first.setStatus("http://music.example.com/next.mp3", CacheItem.CacheState.QUEUED);
        // SAVE_CACHE makes the service start AudioCacheSaver. Its intent is handled on this
        // thread, and SAVED confirms the write before the map is cleared.
        send(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        Intent save = next(AudioCacheSaver.class);
        create(AudioCacheSaver.class, save).onHandleIntent(save);
        await(P + "AudioCache.broadcast.SAVED");
        // Kept to show that the reloaded item is a different object with the same values.
        CacheItem was = first.getItem(SONG);

        // a new process: a new service, and no map left in memory
        cache.destroy();
        // Dropped from services so tearDown does not destroy it again; a null cache makes the next
        // send build a new service.
        services.remove(cache);
        cache = null;
        AudioCacheService.putCache("audio_cache.dat", null);
        // LOAD_CACHE starts AudioCacheLoader, handled here like the saver above.
        AudioCacheService second = send(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        Intent load = next(AudioCacheLoader.class);
        create(AudioCacheLoader.class, load).onHandleIntent(load);
        await(P + "AudioCache.broadcast.LOADED");

        CacheItem item = second.getItem(SONG);
        assertTrue(item != was && item.pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(was.fileName, item.fileName);
        assertEquals(1234, item.position);
        assertEquals(CacheItem.CacheState.QUEUED, second.getItem("http://music.example.com/next.mp3").state);
    }

    @Test
    public void theFirstSelectedCacheKeepsTheItemsInMemoryAndMergesItsFile() throws Exception {
        String paused = "http://music.example.com/paused.mp3";
        // Writes the file directly, with one PAUSED item the service has never seen.
        AudioCacheMap file = new AudioCacheMap(null);
        file.setState(paused, CacheItem.CacheState.PAUSED);
        file.write(app, "audio_cache.dat");
        AudioCacheService service = send(download(SONG));
        runDownloader();
        await(P + "AudioCache.broadcast.DOWNLOADED");

        // The map in memory already holds SONG when the file is selected, so the load must add the
        // file's item without dropping the live one.
        service.selectCache("audio_cache.dat");
        Intent load = next(AudioCacheLoader.class);
        create(AudioCacheLoader.class, load).onHandleIntent(load);
        await(P + "AudioCache.broadcast.LOADED");

        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(SONG).state);
        assertEquals(CacheItem.CacheState.PAUSED, service.getItem(paused).state);
    }

    @Test
    public void alreadyCachedOrOfflineStartsNoDownloadAndNoForeground() throws Exception {
        AudioCacheService service = send(download(SONG));
        runDownloader();
        await(P + "AudioCache.broadcast.DOWNLOADED");

        send(download(SONG));
        assertEquals(SONG, await(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheItem.CacheState.READY, service.getItem(SONG).state);

        // With no active network, queueDownload returns false and nothing is started.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.queueDownload("http://music.example.com/other.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        // A stream URL. The test waits for a PROGRESS broadcast with more than zero bytes before
        // it cancels, so the cancel reaches a download that has started.
        String stream = "http://radio.example.com/stream";
        AudioCacheService service = send(download(stream));
        ServiceController<FileDownloader> downloader = runDownloader();
        assertTrue(await(P + "FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0) > 0);

        service.cancelDownload(stream);
        // cancelDownload starts a second FileDownloader intent, which is delivered to the running
        // controller as start id 2.
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        // Polled rather than asserted at once, since the state is set only after work the start
        // command does not finish before returning.
        waitFor(() -> service.getItem(stream).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(service.getPath(stream)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mergeAndDeleteFoldsAnOldCacheFileInOnce() throws Exception {
        String a = "http://music.example.com/a.mp3";
        String b = "http://music.example.com/b.mp3";
        // The file holds a pinned a with a path and a DOWNLOADED b; the live map below gets a
        // QUEUED a and a PAUSED b. Each field of the result therefore shows which side it came
        // from.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(a, "a.mp3");
        old.setPinned(a, true);
        old.setState(b, CacheItem.CacheState.DOWNLOADED);
        old.write(app, "Audio523698_cache.dat");
        AudioCacheService service = send(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        service.setStatus(a, CacheItem.CacheState.QUEUED);
        service.setStatus(b, CacheItem.CacheState.PAUSED);

        service.mergeAndDelete("Audio523698_cache.dat");
        Intent load = next(AudioCacheLoader.class);
        create(AudioCacheLoader.class, load).onHandleIntent(load);
        await(P + "AudioCache.broadcast.LOADED");

        // a kept download outlives an entry that never finished one; otherwise the live entry wins
        assertTrue(service.getItem(a).pinned);
        assertEquals("a.mp3", service.getItem(a).fileName);
        assertEquals(CacheItem.CacheState.PAUSED, service.getItem(b).state);
        // The old file is deleted after the merge. Merging the deleted name again must start no
        // loader, so the fold happens only once.
        waitFor(() -> !app.getFileStreamPath("Audio523698_cache.dat").exists());
        service.mergeAndDelete("Audio523698_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void updaterMarksTheKeyDownloadedInAnotherCacheFile() throws Exception {
        // Names a cache file, other.dat, that the service never loaded, so the updater must read
        // and write that file itself.
        Intent update = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat")
                .putExtra(P + "extra.KEY", SONG)
                .putExtra(P + "extra.PATH", "/cache/song.mp3");
        app.startForegroundService(update);
        Intent started = next(AudioCacheUpdater.class);
        create(AudioCacheUpdater.class, started).onHandleIntent(started);

        assertEquals(SONG, await(P + "AudioCacheUpdater.broadcast.SAVED").getStringExtra(P + "extra.KEY"));
        // Read back from the file rather than through a service. fileName is the last segment of
        // PATH, so "/cache/song.mp3" gives "song.mp3".
        CacheItem item = AudioCacheMap.read(app, "other.dat").getCacheItem(SONG);
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals("song.mp3", item.fileName);
    }

    /** Starts the intent as a client does and delivers it to the cache service, created at first. */
    private AudioCacheService send(Intent intent) {
        // Goes through startService, so the intent is queued as the system would record it, and is
        // then taken back off that queue.
        app.startService(intent);
        Intent started = next(AudioCacheService.class);
        if (cache == null) {
            cache = Robolectric.buildService(AudioCacheService.class, started).create();
            services.add(cache);
        }
        // Passes the number of controllers so far as the start id and returns the running service
        // instance.
        return cache.withIntent(started).startCommand(0, services.size()).get();
    }

    /**
     * Fails if the next queued start is for another class. An empty queue gives a
     * NullPointerException instead of an assertion message.
     */
    private Intent next(Class<?> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private ServiceController<FileDownloader> runDownloader() {
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, next(FileDownloader.class));
        services.add(downloader);
        // The downloader gets start id 1. cancelStopsARunningDownloadAndLeavesNoFile later sends
        // it start id 2.
        return downloader.create().startCommand(0, 1);
    }

    /** Creates the service; the test then calls onHandleIntent, as its worker thread would. */
    private <T extends IntentService> T create(Class<T> service, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(service, intent).create();
        services.add(controller);
        return controller.get();
    }

    private static Intent download(String url) {
        return new Intent(P + "AudioCache.action.DOWNLOAD", null, RuntimeEnvironment.getApplication(), AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url);
    }

    /**
     * Each round idles the main looper, so broadcasts posted there reach the receiver, and then
     * checks the condition. It sleeps 10 ms between tries to let worker threads run and fails
     * after 10 seconds.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private Intent await(String action) throws InterruptedException {
        // Returns the first broadcast with the action, which may have been received before the
        // call.
        waitFor(() -> find(action) != null);
        return find(action);
    }

    private Intent find(String action) {
        for (Intent i : broadcasts) {
            if (action.equals(i.getAction())) return i;
        }
        return null;
    }
}
