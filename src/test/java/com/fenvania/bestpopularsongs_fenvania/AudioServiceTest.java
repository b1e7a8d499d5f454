/*
 * Runs AudioService with ShadowMediaPlayer, sends it the intents the screens send, and compares
 * the ordered events its broadcasts produce. setUp starts the service, takes the instance from its
 * binder and gives it a three-track list titled Track 0 to Track 2. The receiver turns each
 * broadcast into a short string, so each test compares one list. Every send idles the main looper
 * so that posted work and broadcasts finish before the asserts, and tearDown unregisters the
 * receiver and destroys the service.
 */
package com.fenvania.bestpopularsongs_fenvania;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService started and driven by intents as the screens do, read back from its broadcasts.
 * ShadowMediaPlayer prepares every source at once and plays it for one second.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.fenvania.bestpopularsongs_fenvania.";
    /**
     * ShadowMediaPlayer throws IOException "404" for this source, so every prepare of it fails.
     */
    private static final String BAD_URL = "http://music.example/missing.mp3";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Strips the prefix and "broadcast.". The text is then the state, else the now-playing
            // text, else an empty string for an error message, so an error appears as "ERROR "
            // with a trailing space.
            String name = intent.getAction().substring((P + "broadcast.").length());
            String extra = intent.hasExtra(P + "extra.STATE") ? intent.getStringExtra(P + "extra.STATE")
                    : intent.hasExtra(P + "extra.NOW_PLAYING_TEXT") ? intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
                    : intent.hasExtra(P + "extra.ERROR_MESSAGE") ? "" : null;
            // TRACK_CHANGED is filtered and received but not recorded, so the expected lists leave
            // it out.
            if (!name.equals("TRACK_CHANGED")) {
                events.add(extra == null ? name : name + " " + extra);
            }
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Raised before each start command, so every command gets a new id.
     */
    private int startId;

    @Before
    public void setUp() {
        // Every source lasts 1000 ms, the value getDuration returns and the span finishTrack idles
        // through.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD_URL), new IOException("404"));
        IntentFilter filter = new IntentFilter();
        for (String name : Arrays.asList("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR")) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        // Bound and started with START, then handed a list through the binder, as the screens do
        Intent start = new Intent(P + "audio.action.START", null, context, AudioService.class)
                .putExtra(P + "extra.PLAYER_TYPE", 0);
        context.startService(start);
        controller = Robolectric.buildService(AudioService.class, start).create().startCommand(0, ++startId);
        // The service is taken from the ServiceBinder's reference, the way a bound screen reaches
        // it.
        service = ((AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).service.get());
        // Two asset tracks and one file URL, at indexes 0, 1 and 2.
        playlist = list("list-1", "tone_a.wav", "asset", "tone_b.wav", "asset",
                "http://music.example/song.mp3", "file");
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        controller.destroy();
    }

    private static Playlist list(String id, String... filesAndTypes) {
        // Arguments come in file and type pairs. An odd trailing argument is dropped by the
        // integer division.
        int n = filesAndTypes.length / 2;
        String[] files = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = filesAndTypes[2 * i];
            types[i] = filesAndTypes[2 * i + 1];
            // The expected NOW_PLAYING_TEXT events depend on these titles.
            titles[i] = "Track " + i;
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "List");
        builder.path = "placeholder";
        // The third array holds n null entries.
        return builder.addTracks(files, titles, new String[n], types).build();
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
        // Idles the main looper so prepare, state changes and broadcasts finish before the test
        // reads events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        send(new Intent(action, null, context, AudioService.class));
    }

    private void play(int index) {
        send(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index));
    }

    /** Plays the current track to its end. */
    private void finishTrack() {
        // Cleared first, so only events after the end of the track remain; 1000 ms matches the
        // duration every source is given.
        events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playStartsTheTrack() {
        play(1);
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Track 1",
                "STATE_CHANGED Playing"), events);
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
    }

    @Test
    public void pauseThenPlayResumes() {
        play(1);
        events.clear();
        send(service.getPauseAction());
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), events);
        play(1);
        assertEquals(Arrays.asList("STATE_CHANGED Paused", "STATE_CHANGED Playing"), events);
    }

    @Test
    public void nextAndPrevMoveThroughTheList() {
        play(1);
        events.clear();
        send(service.getNextAction());
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Track 2",
                "STATE_CHANGED Playing"), events);
        send(service.getPrevAction());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track 1", service.getCurrentItem().title);
    }

    @Test
    public void endOfLastTrackFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        finishTrack();
        // With ALL_TRACKS, the end of index 2, the last track, wraps to Track 0.
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Track 0",
                "STATE_CHANGED Playing"), events);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        finishTrack();
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), events);
        // With repeat off, the end of the last track only stops playback, and the position reads
        // -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void repeatOneTrackPlaysTheTrackAgain() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(0);
        finishTrack();
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Track 0",
                "STATE_CHANGED Playing"), events);
    }

    @Test
    public void unplayableUrlGivesError() {
        // A one-track list whose only source always fails to prepare.
        service.setPlaylist(list("list-2", BAD_URL, "file"));
        play(0);
        // two retries, then one ERROR
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Track 0",
                "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Track 0",
                "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Track 0",
                "ERROR ", "STATE_CHANGED Stopped"), events);
        // retryCount is back to 0 once the ERROR is sent.
        assertEquals(0, service.retryCount);
    }

    @Test
    public void playOfAnotherListWaitsForTheManagerToLoadIt() {
        // Cleared so that the next queued start is the load intent, not the START from setUp.
        shadowOf(context).clearStartedServices();
        Intent load = new Intent(P + "Audio523698.PlaylistManager.action.LOAD", null, context,
                Audio523698_PlaylistManager.class);
        // PLAYLIST_ID list-2 is not the current list-1. The service fires the load intent and
        // plays nothing, so no events are recorded.
        send(new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 0)
                .putExtra(P + "extra.PLAYLIST_ID", "list-2")
                .putExtra(P + "extra.TITLE", "Track 1")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)));
        assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());
        assertEquals(Arrays.asList(), events);

        // index 0 of the loaded list holds another track: the track is found by its title
        Playlist loaded = list("list-2", "http://music.example/b.mp3", "file", "http://music.example/a.mp3", "file");
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        // The loaded list replaces list-1, and the track titled Track 1, at index 1, plays.
        assertEquals(loaded, service.getPlaylist());
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Track 1",
                "STATE_CHANGED Playing"), events);
    }
}
