/*
 * Runs each of the five playlist managers through LOAD, EXPAND, SAVE and CANCEL without the
 * system's intent queue. A manager is built from the parameter's supplier and created by a
 * ServiceController, and its onHandleIntent is invoked by reflection on the test thread, or on a
 * thread of the test's own in the cancel case. The manager's static current playlist is set and
 * read back by reflection, and that is what ties the steps of a test together. Outcomes are read
 * from the local broadcasts that the receiver registered in setUp collects, after the main looper
 * is idled. Remote URLs are answered by a MediaHost built on the temporary folder.
 */
package com.fenvania.bestpopularsongs_fenvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import stubs.MediaHost;

/**
 * Each of the five playlist managers, started by its intents, read back from its broadcasts.
 * The EXPAND intents name string arrays; the manager is given resources that hold the test's
 * arrays under those ids (the screens' own arrays come with the screens).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package prefix shared by the managers' action, broadcast and extra names; prefix() adds the
     * per-manager part, while the EXTRA keys are the same for every manager.
     */
    private static final String P = "com.fenvania.bestpopularsongs_fenvania.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * The list's id, used as the skeleton's id and path and as the PLAYLIST_ID that broadcasts and
     * the expanded list must carry.
     */
    private static final String ID = "charts/list";
    /**
     * One hour in milliseconds, for the save times savedAgo writes: 25 * HOUR is 90,000,000 ms
     * back.
     */
    private static final long HOUR = 3600000L;
    /**
     * Resource ids handed to the manager in the EXPAND extras; only the Resources built in setUp
     * knows them, and it maps each one to one of the test's string arrays.
     */
    private static final int FILES = 1, TITLES = 2, DESCRIPTIONS = 3, TYPES = 4;

    /** The string arrays the managers read, for the list being expanded. */
    static String[] files;
    /**
     * Static because the anonymous managers made in the static managers() can reach only static
     * state; setUp replaces it before each test, and each manager's getResources returns it.
     */
    static Resources arrays;

    /**
     * Each row is a manager number and a supplier of an anonymous subclass whose getResources
     * returns arrays; the number names the test case.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {"523440", (Supplier<IntentService>) () -> new Audio523440_PlaylistManager() {
                    @Override public Resources getResources() { return arrays; } }},
                {"523698", (Supplier<IntentService>) () -> new Audio523698_PlaylistManager() {
                    @Override public Resources getResources() { return arrays; } }},
                {"523700", (Supplier<IntentService>) () -> new Audio523700_PlaylistManager() {
                    @Override public Resources getResources() { return arrays; } }},
                {"523703", (Supplier<IntentService>) () -> new Audio523703_PlaylistManager() {
                    @Override public Resources getResources() { return arrays; } }},
                {"523706", (Supplier<IntentService>) () -> new Audio523706_PlaylistManager() {
                    @Override public Resources getResources() { return arrays; } }},
        });
    }

    /**
     * Holds lists/charts.m3u and loop.mp3 for the MediaHost; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final String number;
    private final Supplier<IntentService> factory;
    private final Class<?> managerClass;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver got, in arrival order; tests clear it before a step whose
     * broadcasts they count.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The manager-specific save file in the app's private files, e.g. Audio523440_playlist.json.
     */
    private final String fileName;
    private MediaHost host;

    public PlaylistManagerTest(String number, Supplier<IntentService> factory) {
        this.number = number;
        this.factory = factory;
        // The supplier yields an anonymous subclass, so its superclass is the real manager.
        // Intents must name that component, and its declared methods (onHandleIntent and the
        // static playlist accessors) are looked up on it. This instance is made only to read the
        // class.
        this.managerClass = factory.get().getClass().getSuperclass();
        fileName = "Audio" + number + "_playlist.json";
    }

    @Before
    public void setUp() throws Exception {
        Resources resources = context.getResources();
        // Resources over the app's own assets, metrics and configuration that answers
        // getStringArray for the four test ids only; the manager sees it through its overridden
        // getResources.
        arrays = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                switch (id) {
                    // files is set by each EXPAND test before the manager runs, so the same
                    // Resources serves different first entries.
                    case FILES: return files;
                    // Entry i of each array describes entry i of files: 'Intro' goes with
                    // intro.mp3 as an asset, and 'Charts' goes with the remote playlist.
                    case TITLES: return new String[] {"Intro", "Charts"};
                    case DESCRIPTIONS: return new String[] {"Spoken intro", "This week's charts"};
                    case TYPES: return new String[] {"asset", "playlist"};
                    // Any other id the manager asks for fails the test with NotFoundException
                    // instead of yielding an empty array.
                    default: throw new NotFoundException();
                }
            }
        };
        File lists = new File(folder.getRoot(), "lists");
        lists.mkdirs();
        Files.write(new File(lists, "charts.m3u").toPath(), ("#EXTM3U\n"
                + "#EXTINF:215,First Song\nsongs/first.mp3\n"
                + "#EXTINF:-1,Radio One\nhttp://radio.example.com:8000/stream\n"
                + "second.mp3\n").getBytes(StandardCharsets.UTF_8));
        // line breaks, so a reader of the endless stream sees a cancel at the next line even when
        // the cancel's disconnect comes before the connection is made
        byte[] loop = new byte[4096];
        Arrays.fill(loop, (byte) '\n');
        Files.write(new File(folder.getRoot(), "loop.mp3").toPath(), loop);
        // Started before any manager runs, since the EXPAND tests' remote URLs are answered
        // through it; tearDown stops it.
        host = new MediaHost(folder.getRoot(), "loop.mp3").start(0).useAsProxy();

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            // Actions are per manager: prefix(), then 'broadcast.', then the name, e.g.
            // ...Audio523698.PlaylistManager.broadcast.ERROR.
            filter.addAction(prefix() + "broadcast." + name);
        }
        // An intent matches only if all its categories are in the filter, so adding the default
        // category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers on the main looper, which is why received() idles it
        // before reading broadcasts.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void expandSavesTheListAndLoadGivesItBack() throws Exception {
        // The first entry is a bundled asset; the second is a remote m3u that the manager must
        // fetch and splice in its place.
        files = new String[] {"intro.mp3", "http://music.example.com/lists/charts.m3u"};
        // The manager expands the list it holds as current, so the skeleton with ID is put there
        // first.
        setCurrentPlaylist(skeleton());
        // A created player holding a list with the same id lets the test check that EXPAND also
        // updates a player already playing this list.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        player.get().setPlaylist(skeleton());
        // Runs synchronously on the test thread, so both broadcasts are queued by the time
        // received() idles the looper; true asks for a save, hence PLAYLIST_SAVED after
        // PLAYLIST_EXPANDED.
        handle(start("EXPAND"), expandIntent(true));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        assertEquals(ID, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = currentPlaylist();
        assertEquals(ID, expanded.id);
        assertEquals("Top songs", expanded.title);
        // Four tracks from two entries: intro.mp3 stays an ASSET, and the m3u's three lines
        // replace the playlist entry in its place.
        assertEquals(Arrays.asList(
                "Intro|intro.mp3|ASSET",
                "First Song|http://music.example.com/lists/songs/first.mp3|FILE",
                "Radio One|http://radio.example.com:8000/stream|STREAM",
                "Charts|http://music.example.com/lists/second.mp3|FILE"), tracks(expanded));
        // Index 3 is second.mp3, which has no #EXTINF line, so it took the playlist entry's title
        // and description.
        assertEquals("This week's charts", expanded.getItem(3).description);
        assertTrue(context.getFileStreamPath(fileName).exists());
        // the player that plays this list is handed the expanded one
        assertEquals(tracks(expanded), tracks(player.get().getPlaylist()));
        player.destroy();

        // With the current list cleared, the checks that follow prove the tracks and title came
        // from the saved file and not from memory.
        setCurrentPlaylist(null);
        broadcasts.clear();
        // LOAD reads the file EXPAND just saved, so the file passes the default age check.
        handle(start("LOAD"), intent("LOAD").putExtra(EXTRA + "FILENAME", fileName));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), received());
        assertEquals(fileName, broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(ID, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(tracks(expanded), tracks(currentPlaylist()));
        assertEquals("Top songs", currentPlaylist().title);
    }

    /** Missing, too old and future files are not loaded; with max age 0 (the screens') any age is. */
    @Test
    public void loadTellsMissingAndStaleFiles() throws Exception {
        // No file exists yet, so LOAD reports NOT_FOUND.
        assertEquals("NOT_FOUND", notLoadedStatus());

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "Top songs");
        // A one-track list written straight through PlaylistFile, so the LOAD cases don't depend
        // on EXPAND.
        new Playlist.PlaylistFile(builder.addTracks(new String[] {"a.mp3"}, new String[] {"A"},
                new String[] {""}, new String[] {"asset"}).build()).write(context, fileName);
        // A file saved 25 hours ago is past the default max age. One dated an hour in the future
        // (savedAgo(-HOUR)) is also refused as STALE, not counted as new.
        savedAgo(25 * HOUR);
        assertEquals("STALE", notLoadedStatus());
        savedAgo(-HOUR);
        assertEquals("STALE", notLoadedStatus());

        broadcasts.clear();
        // A file 23 hours old loads with the default max age. MAX_AGE_MILLISECS 0 lifts the limit,
        // so the 25-hour-old file loads too, and both LOADs must give PLAYLIST_LOADED.
        savedAgo(23 * HOUR);
        handle(start("LOAD"), intent("LOAD").putExtra(EXTRA + "FILENAME", fileName));
        savedAgo(25 * HOUR);
        handle(start("LOAD"), intent("LOAD").putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_LOADED"), received());
    }

    @Test
    public void saveWithNoListIsAnError() throws Exception {
        setCurrentPlaylist(null);
        handle(start("SAVE"), intent("SAVE").putExtra(EXTRA + "FILENAME", fileName));
        assertEquals(Arrays.asList("ERROR"), received());
        assertEquals("ERROR_SAVING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertTrue(!context.getFileStreamPath(fileName).exists());
    }

    /** A cancel while a playlist file is read, and one that comes before the expansion starts. */
    @Test
    public void cancelledExpansionSendsOneBroadcast() throws Exception {
        // The second entry is a stream URL, so the manager is still reading it when the cancel
        // arrives.
        files = new String[] {"intro.mp3", "http://radio.example.com/stream"};
        setCurrentPlaylist(skeleton());
        ServiceController<IntentService> controller = start("EXPAND");
        // EXPAND runs on a thread of its own because it blocks while reading; this keeps the test
        // thread free to send the cancel.
        Thread expansion = new Thread(() -> handle(controller, expandIntent(true)));
        expansion.start();
        // Polls every 10 ms, for up to 20 s, until the host reports a listener, meaning the
        // manager has begun reading; a cancel sent earlier would exercise the before-start path
        // instead.
        for (long end = System.currentTimeMillis() + 20000; host.listeners() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertTrue(host.listeners() > 0);
        // The cancel goes through onStartCommand on the same instance, not through onHandleIntent,
        // so it reaches the manager while the other thread is still inside EXPAND.
        controller.withIntent(intent("CANCEL")).startCommand(0, 2);
        // Waits at most 20 s; the broadcast checks below then show how the expansion ended.
        expansion.join(20000);
        assertEquals(Arrays.asList("ERROR"), received());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // The current list keeps its id but has no tracks: nothing read before the cancel is kept.
        assertEquals(ID, currentPlaylist().id);
        assertEquals(0, currentPlaylist().size());

        broadcasts.clear();
        // A fresh manager is given CANCEL before any EXPAND; the later EXPAND, with no save asked,
        // must still end with a single cancelled ERROR.
        ServiceController<IntentService> cancelledFirst = start("CANCEL").startCommand(0, 1);
        handle(cancelledFirst, expandIntent(false));
        assertEquals(Arrays.asList("ERROR"), received());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    private String prefix() {
        // For number 523440 this is ...Audio523440.PlaylistManager.; action and broadcast names
        // follow it.
        return P + "Audio" + number + ".PlaylistManager.";
    }

    private Intent intent(String action) {
        // An explicit intent: the action carries the manager's prefix, and the component is the
        // real manager class.
        return new Intent(prefix() + "action." + action, null, context, managerClass);
    }

    private Intent expandIntent(boolean save) {
        // Carries the four resource ids and the save file; SAVE_AFTER_EXPANDING decides whether
        // PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", FILES).putExtra(EXTRA + "TITLES_RES_ID", TITLES)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", DESCRIPTIONS).putExtra(EXTRA + "TRACK_TYPES_RES_ID", TYPES)
                .putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /** The list a screen hands over before EXPAND: no tracks yet. */
    private Playlist skeleton() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "Top songs");
        builder.path = ID;
        return builder.build();
    }

    /** A created manager, as the system creates it for an intent. */
    private ServiceController<IntentService> start(String action) {
        // Each call makes a new instance from the supplier, created with the intent but given no
        // start command; handle then runs the work.
        return ServiceController.of(factory.get(), intent(action)).create();
    }

    /** Runs the intent on the manager as its worker thread does. */
    private void handle(ServiceController<IntentService> controller, Intent intent) {
        try {
            // Looked up on the real manager class, where it is protected. An exception thrown
            // inside it arrives as InvocationTargetException, so it also becomes an
            // AssertionError.
            Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(controller.get(), intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The broadcasts so far, by their last name. */
    private List<String> received() {
        // Idling the main looper first lets LocalBroadcastManager deliver what is pending. Each
        // name is cut after the prefix, so ...PlaylistManager.broadcast.PLAYLIST_SAVED gives
        // PLAYLIST_SAVED.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            names.add(intent.getAction().substring(prefix().length() + "broadcast.".length()));
        }
        return names;
    }

    /**
     * Runs one LOAD of fileName, asserts it was refused with a single PLAYLIST_NOT_LOADED, and
     * returns that broadcast's STATUS, such as NOT_FOUND or STALE.
     */
    private String notLoadedStatus() {
        broadcasts.clear();
        handle(start("LOAD"), intent("LOAD").putExtra(EXTRA + "FILENAME", fileName));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), received());
        return broadcasts.get(0).getStringExtra(EXTRA + "STATUS");
    }

    /** Sets the save time in the saved file. */
    private void savedAgo(long millis) throws Exception {
        File file = context.getFileStreamPath(fileName);
        // Rewrites only the timestamp key of the saved JSON and leaves the tracks as written; a
        // positive millis makes the file older, and a negative one puts it in the future.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - millis);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        // These accessors are static, since invoke is given null as the target, so the current
        // playlist is shared by every instance of a manager class and outlives the manager that
        // set it.
        Method set = managerClass.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        set.setAccessible(true);
        set.invoke(null, playlist);
    }

    private Playlist currentPlaylist() throws Exception {
        Method get = managerClass.getDeclaredMethod("getCurrentPlaylist");
        get.setAccessible(true);
        return (Playlist) get.invoke(null);
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            // One string per track, title|url|source, so lists compare in order and failures are
            // readable.
            tracks.add(item.title + "|" + item.url + "|" + item.source);
        }
        return tracks;
    }
}
