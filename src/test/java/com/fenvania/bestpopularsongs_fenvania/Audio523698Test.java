/*
 * Robolectric tests that drive Audio523698 end to end through the ScreenHost rule. They cover row
 * taps and the transport buttons, share text built from tags, shuffle and repeat toasts that
 * persist across launches, track info for assets, live streams and failed lookups, ringtone
 * setting behind permission prompts, and cache download, delete and start-up sync. Each test
 * launches the screen and then waits on player, cache or view state through host.waitFor or
 * host.run, rather than assuming a click has finished its work.
 */
package com.fenvania.bestpopularsongs_fenvania;

import static com.fenvania.bestpopularsongs_fenvania.ScreenHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * Audio523698 started from the launcher as the system starts it, ScreenHost playing the system's
 * part. ShadowMediaPlayer prepares every source at once; the clock stands still.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio523698Test {
    /**
     * A JUnit rule, so each test gets a fresh host for this screen. The tests reach the player,
     * the cache, the list rows and the started intents through it.
     */
    @Rule
    public final ScreenHost<Audio523698> host = new ScreenHost<>(Audio523698.class, 100_000);
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aRowTapPlaysThatTrackAndTheControlsFollow() throws Exception {
        Audio523698 screen = host.launch();
        // Row 3 is the live radio entry. Its title is checked before any playback, straight from
        // the list the screen built.
        assertEquals("Sunset Radio", text(host.row(3), R.id.title));
        host.row(1).performClick();
        // The test waits for the player to report playing instead of asserting right after the
        // click, which leaves the player's work to finish first.
        host.waitFor(() -> host.player.isPlaying());

        assertEquals("Evening Tide", host.text(R.id.track_title));
        // "1:40" is TimeFormatter's m:ss text for 100 seconds, the length the player reports for
        // this track.
        assertEquals("1:40", host.text(R.id.time_total));
        assertEquals("Playing", text(host.row(1), R.id.state));
        assertTrue(screen.findViewById(R.id.pause).isShown());
        assertFalse(screen.findViewById(R.id.play).isShown());
    }

    @Test
    public void pauseNextPreviousSeekAndStopDriveThePlayer() throws Exception {
        Audio523698 screen = host.launch();
        host.row(0).performClick();
        host.waitFor(() -> host.player.isPlaying());

        screen.findViewById(R.id.pause).performClick();
        host.waitFor(() -> host.player.isPaused());
        assertTrue(screen.findViewById(R.id.play).isShown());
        screen.findViewById(R.id.next).performClick();
        // Next moves from row 0 to row 1. The wait needs both the new title and the playing state,
        // because the title can change before playback resumes.
        host.waitFor(() -> "Evening Tide".equals(host.text(R.id.track_title)) && host.player.isPlaying());
        screen.findViewById(R.id.prev).performClick();
        host.waitFor(() -> "First Light".equals(host.text(R.id.track_title)) && host.player.isPlaying());
        // Three track changes must still leave exactly one progress loop running. A second loop
        // would update the labels twice.
        assertEquals(1, host.progressLoops());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser set to true, as a drag would. host.run() then
        // lets the posted seek reach the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61_000, true);
        host.run();
        assertEquals(61_000, host.player.getPosition());
        // 61_000 ms formats as "1:01" (61 s is 1 minute and 1 second).
        assertEquals("1:01", host.text(R.id.time_current));

        // Stop comes from the options menu, not a button. Afterwards the play button returns and
        // the current time goes back to "0:00".
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.waitFor(() -> host.player.isStopped());
        assertTrue(screen.findViewById(R.id.play).isShown());
        assertEquals("0:00", host.text(R.id.time_current));
    }

    @Test
    public void shareSendsTheBuiltText() throws Exception {
        Audio523698 screen = host.launch();
        // Row 2 is a remote song, so the shared text ends with its URL after the title.
        host.contextMenu(2, "Share");
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Morning Light http://music.example.com/songs/morning_light.wav",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareTextNamesTheAlbumArtistAndYearThatAreKnown() throws Exception {
        Audio523698 screen = host.launch();
        AudioItem item = host.player.getPlaylist().getItem(0); // the screen's list, handed to the player
        // Each row holds album, artist, year and the expected text. Known values appear in that
        // order, comma-separated in parentheses, empty ones are skipped, and when all three are
        // null only the title is left.
        String[][] cases = {{"A", "B", "Y", "First Light (A, B, Y)"}, {"", "B", "Y", "First Light (B, Y)"},
                {"A", "", "Y", "First Light (A, Y)"}, {"", "", "Y", "First Light (Y)"}, {null, null, null, "First Light"}};
        for (String[] c : cases) {
            // The item's fields are changed in place; the next Share reads them, because the
            // player holds the same item.
            item.album = c[0];
            item.artist = c[1];
            item.year = c[2];
            host.contextMenu(0, "Share");
            assertEquals("Listening to " + c[3], shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
        // With an empty title the text falls back to the file name, and no URL is appended for an
        // asset.
        item.title = "";
        host.contextMenu(0, "Share");
        assertEquals("Listening to first_light.wav", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatShowTheirToastAndSurviveARestart() throws Exception {
        Audio523698 first = host.launch();
        String[] toasts = {"Repeating the current song", "Repeating all songs"};
        // Repeat cycles from off to the current song, then to all songs. After two taps the mode
        // is ALL_TRACKS.
        for (String toast : toasts) {
            first.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        first.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());

        // A second launch makes a new screen. One more repeat tap wraps from all songs to off, and
        // shuffle goes from on to off. Both prove the modes were kept from the first launch.
        Audio523698 screen = host.launch();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsAnAssetsArtistAlbumAndYear() throws Exception {
        long offset;
        // The asset's start offset is the key the retriever will be handed when the screen opens
        // this same file.
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio523698/playlist_963426_794747_523698/first_light.wav")) {
            offset = fd.getStartOffset();
        }
        // the retriever knows a descriptor by where its data starts
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        // With the transform above, this source is "asset@" plus the offset. Metadata registered
        // here matches the one the screen's retriever sees.
        DataSource asset = DataSource.toDataSource(new FileDescriptor(), offset, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Choir");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Early Hours");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        host.launch();

        Dialog info = host.trackInfo(0);
        assertEquals("First Light", text(info, R.id.title_text));
        assertEquals("Dawn Choir", text(info, R.id.artist_text));
        assertEquals("Early Hours", text(info, R.id.album_text));
        assertEquals("2021", text(info, R.id.year_text));
        // An asset has no stream status, so the status text stays hidden.
        assertFalse(info.findViewById(R.id.shoutcast_text).isShown());
    }

    @Test
    public void trackInfoShowsTheLiveStreamsListenersAndSongTitle() throws Exception {
        // Reading from the stream makes the test one connected listener. That is where the "1 (1
        // unique)" and "Most listeners at once: 1" counts in the status page come from.
        HttpURLConnection listener = (HttpURLConnection) new URL("http://radio.example.com:8000/stream").openConnection();
        try {
            listener.getInputStream().read(new byte[16]);
            host.launch();
            Dialog info = host.trackInfo(3);
            // A stream's title line is the item title, a blank line, then the song on air that the
            // server reports.
            assertEquals("Sunset Radio\n\nsunset_drive", text(info, R.id.title_text));
            assertEquals("The stream is on air\nListeners: 1 (1 unique)\nMost listeners at once: 1\n"
                    + "Room for 32 listeners\nBitrate: 128 kbit/s", text(info, R.id.shoutcast_text));
            // For a stream the tag lines are hidden and the status text takes their place.
            assertFalse(info.findViewById(R.id.artist_text).isShown());
        } finally {
            listener.disconnect();
        }
    }

    @Test
    public void trackInfoWithoutDetailsShowsTheItemOrAToast() throws Exception {
        Audio523698 screen = host.launch();
        // no item to look up: the progress dialog goes, with a toast
        screen.showDialog(3);
        host.run();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3)); // removed (Robolectric's removeDialog leaves it on screen)

        // an asset that can't be opened: the item's own title and description
        screen.trackInfoItem = new AudioItem("Lost", "Not in the assets", "lost.wav", AudioItem.Source.ASSET);
        screen.showDialog(3);
        Dialog info = host.trackInfo();
        assertEquals("Lost", text(info, R.id.title_text));
        assertEquals("Not in the assets", text(info, R.id.description_text));
        assertFalse(info.findViewById(R.id.artist_text).isShown());
        dismiss(screen, info);

        // a stream whose url names no web server: its title only, and that url is not asked again
        AudioItem radio = new AudioItem("Pirate Radio", "", "rtsp://radio.example.com/live", AudioItem.Source.STREAM);
        screen.trackInfoItem = radio;
        screen.showDialog(3);
        info = host.trackInfo();
        assertEquals("Pirate Radio", text(info, R.id.title_text));
        assertFalse(info.findViewById(R.id.shoutcast_text).isShown());
        assertEquals(radio.url, screen.lastBadHtml);
        dismiss(screen, info);
        screen.trackInfoItem = radio;
        screen.showDialog(3);
        // On the second request for the same URL no task is created at all. The info dialog is
        // shown straight from the item.
        assertNull(screen.trackInfoTask);
        assertEquals("Pirate Radio", text(host.trackInfo(), R.id.title_text));
    }

    /** Robolectric prepares a managed dialog only when it creates it, so the used one is dropped. */
    private static void dismiss(Audio523698 screen, Dialog info) {
        // Dialog 2 is the info dialog. Removing it makes the next showDialog create, and so
        // prepare, it again with the new item.
        info.dismiss();
        screen.removeDialog(2);
    }

    @Test
    public void ringtoneNotificationAndAlarmSetTheSystemDefaultButNotFromALiveStream() throws Exception {
        // Mounted external storage and a refused write-settings permission force the flow through
        // the system settings page first, then the storage permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.allowWriteSettings(false);
        host.launch();

        host.contextMenu(0, "Set as ringtone");
        host.allowWriteSettingsOnTheSystemPage();
        host.grantStorage();
        // The default ringtone's content must match the asset byte for byte, so the screen's
        // service copied the whole file.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream in = app.getContentResolver().openInputStream(ringtone);
                InputStream asset = app.getAssets().open("Audio523698/playlist_963426_794747_523698/first_light.wav")) {
            assertArrayEquals(asset.readAllBytes(), in.readAllBytes());
        }

        host.contextMenu(1, "Set as notification sound");
        // Write settings and storage are already granted, so row 1 becomes the notification sound
        // without further prompts.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // Row 3 is the live stream. It is refused with a toast and no service is started.
        host.contextMenu(3, "Set as alarm sound");
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileAndDeleteRemovesIt() throws Exception {
        String url = "http://music.example.com/songs/morning_light.wav";
        host.launch();
        host.contextMenu(2, "Download and play");
        host.waitFor(() -> host.player.isPlaying());

        // The cached file's name comes from the cache entry for the song's URL.
        File file = new File(host.cache.getCachePath(host.cache.getItem(url).fileName));
        assertTrue(file.exists());
        // The last source the player received is the cached file path, not the URL. This shows
        // playback used the download.
        assertEquals(DataSource.toDataSource(file.getPath()), host.played.get(host.played.size() - 1));
        assertEquals("Morning Light", host.text(R.id.track_title));

        host.contextMenu(2, "Delete downloaded file");
        // Deletion runs in the background, so the test waits for the file to go.
        host.waitFor(() -> !file.exists());
    }

    @Test
    public void onStartTheCacheEntriesFollowTheirFiles() throws Exception {
        String url = "http://music.example.com/songs/morning_light.wav";
        host.launch();
        // The cache map is reached by its file name. Its entries are edited directly to simulate a
        // download finished in an earlier run.
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        map.setPath(url, "morning_light.wav");
        map.setState(url, CacheItem.CacheState.DOWNLOADED);
        File file = new File(host.cache.getCachePath("morning_light.wav"));
        // The parent directory is created first, because the cache folder may not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[16]);

        // After a restart the entry is pinned, because its file exists.
        host.restart();
        host.waitFor(() -> map.getCacheItem(url).pinned);
        assertTrue(file.delete());
        // Once the file is deleted, the next restart unpins the entry.
        host.restart();
        host.waitFor(() -> !map.getCacheItem(url).pinned);
    }
}
