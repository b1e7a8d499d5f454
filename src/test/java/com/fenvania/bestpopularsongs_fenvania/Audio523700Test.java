/*
 * Robolectric tests that drive Audio523700 through ScreenHost the way a user would. They cover the
 * list and transport controls, seek bar and time labels, persisted shuffle and repeat, track info
 * for assets, remote files and the radio, failed and interrupted lookups, setting system sounds,
 * sharing, and cache downloads, cancels, deletes and start-up sync. Three rows are assets in
 * FOLDER, two are remote songs and the last is the radio stream. Many steps call idle(),
 * host.run() or host.waitFor(...) so that posted and background work completes before the asserts.
 */
package com.fenvania.bestpopularsongs_fenvania;

import static com.fenvania.bestpopularsongs_fenvania.ScreenHost.idle;
import static com.fenvania.bestpopularsongs_fenvania.ScreenHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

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
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/**
 * Audio523700 opened from the launcher and used as a user does: taps, the rows' context menu,
 * the options menu, with ScreenHost playing the system's part; the stand-in host serves the
 * remote songs and the radio stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio523700Test {
    /**
     * Row 2's remote song. Sharing it appends this URL, and the cache keys its entry by it.
     */
    private static final String SONG = "http://music.example.com/songs/morning_light.wav";
    /**
     * Row 3's remote song, used for plain downloads and the start-up sync.
     */
    private static final String OTHER_SONG = "http://music.example.com/songs/city_lights.wav";
    /**
     * The asset folder of this screen's tracks. It is also handed to SetRingtoneService and
     * prefixed to asset paths in the file checks.
     */
    private static final String FOLDER = "Audio523700/playlist_963426_794747_523700";

    @Rule
    public final ScreenHost<Audio523700> host = new ScreenHost<>(Audio523700.class, 200_000);
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void rowTapAndButtonsPlayPauseSkipAndStop() {
        Audio523700 activity = host.launch();
        assertEquals(5, host.titles().size());
        // Row 4 is the radio entry. Its description is checked before any playback.
        assertEquals("Live radio", text(host.row(4), R.id.description));
        host.tap(1);
        AudioService service = host.player;
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Night Bells", host.text(R.id.track_title));
        assertEquals("Playing", text(host.row(1), R.id.state));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        host.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        host.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Pausing and resuming must not start a second progress loop.
        assertEquals(1, host.progressLoops());
        host.click(R.id.next);
        assertEquals("Morning Light", host.text(R.id.track_title));
        // From Morning Light (row 2), two presses of prev go to row 1 and then to row 0, Evening
        // Chime.
        host.click(R.id.prev);
        host.click(R.id.prev);
        assertEquals("Evening Chime", service.getNowPlayingText());

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // After stop the title label is cleared to "", not kept.
        assertEquals("", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekBarAndTimesFollowThePlayer() {
        Audio523700 activity = host.launch();
        host.tap(2);
        // "3:20" is the m:ss text for 200 seconds, the reported length of row 2.
        assertEquals("3:20", host.text(R.id.time_total));
        // The clock only moves when told. Advancing the main looper 4 s lets the progress loop
        // tick to "0:04".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("0:04", host.text(R.id.time_current));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        seekBar.setProgress(90_000);
        // setProgress alone doesn't seek. Calling the listener with fromUser set to true is what
        // sends the position to the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90_000, true);
        idle();
        assertEquals(90_000, host.player.getPosition());
        assertEquals("1:30", host.text(R.id.time_current));

        // paused, the time blinks until playing again
        host.click(R.id.pause);
        View time = activity.findViewById(R.id.time_current);
        // While paused the current-time label blinks. After 500 ms it is hidden, and pressing play
        // must show it again at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        host.click(R.id.play);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatShowToastsAndAreKeptAcrossARestart() {
        host.launch();
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());

        host.close();
        // Clearing the player's playlist means the new launch can't inherit the modes from the old
        // list. They must come from saved settings.
        host.player.setPlaylist(null);
        Audio523700 again = host.launch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
        Menu menu = shadowOf(again).getOptionsMenu();
        // The options menu is prepared by hand, so its check marks reflect the restored modes.
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        // Setting repeat through the menu must reach the player as well as the indicator.
        shadowOf(again).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.player.getRepeatMode());
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTagsOfAssetAndFileAndTheStreamsStatus() throws Exception {
        // Every asset descriptor maps to "asset", so the metadata below applies to whichever asset
        // the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Chimes");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Evenings");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        // Only the artist is registered for the remote song, so its album and year stay empty and
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Day Singers");
        host.launch();

        Dialog info = trackInfo(0);
        assertEquals("Evening Chime", shown(info, R.id.title_text));
        assertEquals("The Chimes", shown(info, R.id.artist_text));
        assertEquals("Evenings", shown(info, R.id.album_text));
        assertEquals("2021", shown(info, R.id.year_text));
        assertEquals("A short chime, stored in the app", shown(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // A finished lookup leaves no pending item behind.
        assertNull(host.get().pendingItem);
        close(info);

        // Robolectric prepares a managed dialog only when it first makes it, a device each time it
        // is shown: each lookup here gets a new screen
        host.screen.recreate();
        info = trackInfo(2);
        assertEquals("Day Singers", shown(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        close(info);

        host.screen.recreate();
        // This open connection counts as one listener, so the status opens with "Listeners: 1 (1
        // unique)".
        HttpURLConnection listener = (HttpURLConnection) new URL("http://radio.example.com:8000/stream").openConnection();
        try {
            listener.getInputStream().read(new byte[16]);
            info = trackInfo(4);
            // System.lineSeparator() is used here, so the expectation follows the separator the
            // platform uses.
            assertEquals("Sunset Drive Radio" + System.lineSeparator() + System.lineSeparator() + "sunset_drive",
                    shown(info, R.id.title_text));
            String status = shown(info, R.id.shoutcast_text);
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
        builder.path = FOLDER;
        host.player.setPlaylist(builder.addTracks(new String[] {"lost_chime.wav"}, new String[] {"Lost Chime"},
                new String[] {"No longer in the app"}, new String[] {"asset"}).build());
        host.launch();

        Dialog info = trackInfo(0);
        assertEquals("Lost Chime", shown(info, R.id.title_text));
        assertEquals("No longer in the app", shown(info, R.id.description_text));
        // Nothing plays after launch, so the track label shows "No track".
        assertEquals("No track", host.text(R.id.track_title));
        close(info);

        // the screen is recreated after the lookup ended but before its result was shown; the
        // system then shows the loading dialog again (Robolectric keeps no managed dialogs across
        // a recreate, so the test shows it)
        host.pick(0, "Track info");
        host.screen.recreate();
        host.get().showDialog(3);
        idle();
        // With the lookup's result lost, reshowing the loading dialog ends in a toast, and the
        // dialog is removed.
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.get()).getDialogById(3));
        // showingTrackInfo stays false because no info dialog was shown.
        assertFalse(host.get().showingTrackInfo);
    }

    @Test
    public void setAsSoundAsksForBothPermissionsThenTheRingtoneServiceSetsIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write settings is refused at first, so the first sound goes through the system page and
        // then the storage grant; later sounds need no prompt.
        host.allowWriteSettings(false);
        host.launch();
        host.contextMenu(0, "Set as ringtone");
        host.allowWriteSettingsOnTheSystemPage();
        host.grantStorage();
        assertSound("Evening Chime", RingtoneManager.TYPE_RINGTONE, "src/main/assets/" + FOLDER + "/evening_chime.wav");

        host.contextMenu(1, "Set as notification sound");
        assertSound("Night Bells", RingtoneManager.TYPE_NOTIFICATION, "src/main/assets/" + FOLDER + "/night_bells.wav");
        host.contextMenu(2, "Set as alarm sound");
        // A remote song is compared with its copy under stubs/media/songs, the bytes the host
        // serves for its URL.
        assertSound("Morning Light", RingtoneManager.TYPE_ALARM, "stubs/media/songs/morning_light.wav");
        host.contextMenu(4, "Set as alarm sound");
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The screen handed SetRingtoneService the track, its folder and the type; the file became that sound. */
    private void assertSound(String title, int type, String file) throws Exception {
        // The most recent intent delivered is the one sent for the sound just chosen.
        Intent set = host.delivered.get(host.delivered.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(title, ((AudioItem) set.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
        assertEquals(FOLDER, set.getStringExtra(SetRingtoneService.AUDIO_FOLDER));
        assertEquals(type, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
        try (InputStream sound = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
            // Paths are relative to the working directory, and the whole file must match the
            // sound's content.
            assertArrayEquals(Files.readAllBytes(Path.of(file)), sound.readAllBytes());
        }
    }

    @Test
    public void shareSendsTheTrackOrWhatIsPlaying() {
        Audio523700 activity = host.launch();
        host.contextMenu(2, "Share");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The intent type is text/plain, and a remote row appends its URL after the title.
        assertEquals("Listening to Morning Light " + SONG, send.getStringExtra(Intent.EXTRA_TEXT));

        host.tap(0);
        // Share from the options menu uses what is playing, row 0. For an asset that is the title
        // alone.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Evening Chime", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayDownloadsThenPlaysTheSong() {
        host.launch();
        host.contextMenu(2, "Download and play");
        host.waitFor(() -> host.player.isPlaying());
        assertEquals("Morning Light", host.player.getNowPlayingText());
        CacheItem item = host.cache.getItem(SONG);
        // After the download the entry is DOWNLOADED, and its file exists under the cache path
        // built from its file name.
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(new File(host.cache.getCachePath(item.fileName)).exists());
        assertEquals("DOWNLOADED", text(host.row(2), R.id.state));
    }

    @Test
    public void downloadResetPositionAndDeleteOfARemoteFile() {
        host.launch();
        host.contextMenu(3, "Download");
        host.waitFor(() -> host.cache.getItem(OTHER_SONG).state == CacheItem.CacheState.DOWNLOADED);
        File file = new File(host.cache.getCachePath(host.cache.getItem(OTHER_SONG).fileName));
        assertTrue(file.exists());
        // Download alone must not start playback.
        assertFalse(host.player.isPlaying());
        host.restart();
        assertEquals("DOWNLOADED", text(host.row(3), R.id.state));

        // A saved position of 42_000 ms is reset to 0 by the menu item, so the song plays from the
        // start next time.
        host.cache.setProgress(OTHER_SONG, 42_000);
        host.contextMenu(3, "Play from the start next time");
        assertEquals(0, host.cache.getItem(OTHER_SONG).position);

        host.contextMenu(3, "Delete downloaded file");
        host.waitFor(() -> !file.exists());
        // Deleting the file also unpins the entry, and after a restart the row no longer shows a
        // state.
        assertFalse(host.cache.getItem(OTHER_SONG).pinned);
        host.restart();
        assertEquals(View.GONE, host.row(3).findViewById(R.id.state).getVisibility());
    }

    @Test
    public void cancelStopsADownloadThatHasNotFinished() {
        // the downloader is still busy with a recording of the radio, so the song waits its turn
        String radio = "http://radio.example.com:8000/stream";
        host.launch();
        // The radio is queued first and keeps the downloader busy, so the song's download waits
        // behind it and can still be cancelled.
        host.cache.queueDownload(radio);
        host.pick(2, "Download");
        idle();
        host.pick(2, "Cancel download");
        host.run();
        // Cancelling the radio frees the downloader, which lets the song's cancel take effect.
        host.cache.cancelDownload(radio);
        host.waitFor(() -> host.cache.getItem(SONG).state == CacheItem.CacheState.CANCELLED);
        // A cancelled download leaves no file at the song's path.
        assertFalse(new File(host.cache.getPath(SONG)).exists());
        host.restart();
        assertEquals("CANCELLED", text(host.row(2), R.id.state));
    }

    @Test
    public void cacheSyncKeepsDownloadedFilesAndLetsGoOfMissingOnes() throws Exception {
        File kept = new File(app.getFilesDir(), "audio_cache/city_lights.wav");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), new byte[16]);
        // A map written to the shared file before launch, as if by an earlier run. The launch then
        // syncs it.
        AudioCacheMap saved = new AudioCacheMap(null);
        // A bare file name with no file behind it: the sync must unpin this entry.
        saved.setPath(SONG, "morning_light.wav");
        saved.setPinned(SONG, true);
        saved.setState(SONG, CacheItem.CacheState.DOWNLOADED);
        // An absolute path to an existing file: the sync must pin this entry.
        saved.setPath(OTHER_SONG, kept.getPath());
        saved.setState(OTHER_SONG, CacheItem.CacheState.DOWNLOADED);
        saved.write(app, AudioCacheMap.SHARED_FILE);

        host.launch();
        host.restart();
        // The sync runs in the background, so the test waits for the pin before checking both
        // entries.
        host.waitFor(() -> host.cache.getItem(OTHER_SONG).pinned);
        assertFalse(host.cache.getItem(SONG).pinned);
        assertEquals("DOWNLOADED", text(host.row(3), R.id.state));
    }

    /** Picks Track info and waits for the lookup to show the info dialog. */
    private Dialog trackInfo(int position) {
        Dialog info = host.trackInfo(position);
        // A lookup that succeeded leaves the screen marked as showing track info.
        assertTrue(host.get().showingTrackInfo);
        return info;
    }

    /** The dialog's text, which shows. */
    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Fails if the view is hidden, so the returned text is known to be on screen.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private static void close(Dialog info) {
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
