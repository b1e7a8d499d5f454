/*
 * Drives the Audio523706 screen the way a user does, through a ScreenHost rule that delivers its
 * intents and stands in for the player, cache and servers, with AsyncTask work run at once. Each
 * test launches the screen, acts on rows, buttons, menus and dialogs, and checks the views,
 * toasts, player state, cache records and files. Some tests hold intents back and hand them over
 * one at a time with deliverNext. This lets a cancel arrive while a download's request is still
 * waiting, or lets a spinner be seen before the expansion runs. Small helpers check the latest
 * question dialog, open track info on a fresh screen and search the view tree for the refresh
 * spinner.
 */
package com.fenvania.bestpopularsongs_fenvania;

import static com.fenvania.bestpopularsongs_fenvania.ScreenHost.P;
import static com.fenvania.bestpopularsongs_fenvania.ScreenHost.idle;
import static com.fenvania.bestpopularsongs_fenvania.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The Audio523706 screen opened from the launcher and used as a user does, with ScreenHost
 * playing the system's part. Background tasks run at once.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio523706Test {
    /**
     * URL of row 1, Summer Rain (single). The download, cache, share and track info tests key on
     * it.
     */
    private static final String SINGLE = "http://music.example.com/songs/summer_rain.wav";
    /**
     * Row titles in list order: row 0 is the bundled chime and row 5 is the live stream.
     */
    private static final List<String> TITLES = Arrays.asList("Harbour Bells", "Summer Rain (single)",
            "Morning Light", "City Lights", "Summer Rain", "Sunset Drive Radio");

    @Rule
    public final ScreenHost<Audio523706> host = new ScreenHost<>(Audio523706.class, 10000);
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void runTasksAtOnce() {
        // Runs AsyncTask background work on the calling thread; only the posted results wait on
        // the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void listExpandsIsSavedAndReloads() {
        Audio523706 first = host.launch();
        assertEquals(TITLES, host.titles());
        assertTrue(app.getFileStreamPath("Audio523706_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio523706_PlaylistManager.getStatus(first));

        // a new process: the manager holds no list
        host.close();
        // Closing the screen and clearing the static playlist stands in for a new process. The
        // next launch must then read the saved file with LOAD and never send EXPAND.
        Audio523706_PlaylistManager.setCurrentPlaylist(null);
        host.delivered.clear();
        host.launch();
        assertTrue(host.actions().contains(P + "Audio523706.PlaylistManager.action.LOAD"));
        assertFalse(host.actions().contains(P + "Audio523706.PlaylistManager.action.EXPAND"));
        assertEquals(TITLES, host.titles());
    }

    @Test
    public void refreshExpandsTheListAgainBehindTheSpinner() {
        Audio523706 activity = host.launch();
        // clickMenuItem returns true when the item was handled. The refresh must send EXPAND to
        // the manager and keep the spinner up until host.run() delivers it.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(P + "Audio523706.PlaylistManager.action.EXPAND",
                shadowOf(app).peekNextStartedService().getAction());
        assertTrue(spinnerShown(activity.getWindow().getDecorView()));
        host.run();
        assertFalse(spinnerShown(activity.getWindow().getDecorView()));
        assertEquals(TITLES, host.titles());
    }

    @Test
    public void controlsPlayPauseSkipSeekAndStop() {
        Audio523706 activity = host.launch();
        // Row 0 is Harbour Bells, with a 0:10 total.
        host.tap(0);
        assertEquals("Harbour Bells", host.text(R.id.track_title));
        assertEquals("0:10", host.text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        host.click(R.id.pause);
        assertTrue(host.player.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // 500 ms into the pause, the current time has blinked off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        host.click(R.id.play);
        host.click(R.id.next);
        assertEquals("Summer Rain (single)", host.text(R.id.track_title));
        host.click(R.id.prev);
        assertEquals("Harbour Bells", host.text(R.id.track_title));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // A user change to 5000 ms moves the player there; after idle(), the label reads 0:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        idle();
        assertEquals(5000, host.player.getPosition());
        assertEquals("0:05", host.text(R.id.time_current));

        // The stop takes effect only after host.run(). Then the player is stopped, the time resets
        // to 0:00 and play shows again.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        host.run();
        assertTrue(host.player.isStopped());
        assertEquals("0:00", host.text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatToastAndAreKeptAcrossARestart() {
        host.launch();
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

        // Both modes survive the relaunch. From all songs, the repeat cycle wraps to off, and
        // shuffle toggles back off.
        host.launch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
        host.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionDialogsLeadToTheAlarmSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings access is denied and the storage rationale is due, so the alarm choice
        // leads to two questions in turn.
        host.allowWriteSettings(false);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Audio523706 activity = host.launch();

        host.contextMenu(0, "Set as alarm sound");
        // The first question is for write-settings access, which is then allowed on the system
        // page.
        asks(R.string.write_settings_permission_request);
        host.allowWriteSettingsOnTheSystemPage();

        // Next comes the storage rationale. OK leads to the runtime request, which must carry
        // request code 3, and granting it sets the alarm sound.
        asks(R.string.file_save_permission_request);
        ScreenHost.confirm();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        host.grantStorage();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /** The shown question: its text, with OK and Cancel. */
    private void asks(int message) {
        // The question is the newest dialog and must be an appcompat AlertDialog; its message and
        // both button labels are compared as text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(message), text(dialog, android.R.id.message));
        assertEquals(app.getString(android.R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(app.getString(android.R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void setsTheRingtoneNotificationAndAlarmSoundButNotAStream() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.launch();
        String[] entries = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        // Entries and sound types pair by index.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            host.contextMenu(0, entries[i]);
            // Each default sound must become a content URI.
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]).toString().startsWith("content://"));
        }
        // Row 5 is the stream, so setting it is refused with a toast.
        host.contextMenu(5, "Set as ringtone");
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndTheLiveStream() {
        // Asset data sources are keyed "asset", so row 0's tags are found under that key, while
        // the remote single is keyed by its URL.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harbour Band");
        ShadowMediaMetadataRetriever.addMetadata(SINGLE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        // The asset has an artist but no year, so the year view is hidden; the description comes
        // from the list item.
        Dialog info = trackInfo(0);
        assertEquals("Harbour Bells", text(info, R.id.title_text));
        assertEquals("Harbour Band", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals("A short chime that comes with the app", text(info, R.id.description_text));

        // The remote single has only a year, so the artist view is hidden.
        info = trackInfo(1);
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        // The stream's status starts with on air and listeners and ends with the bitrate.
        info = trackInfo(5);
        assertEquals("Sunset Drive Radio\n\nsunset_drive", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("The stream is on air\nListeners: "));
        assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 128 kbit/s"));
    }

    /**
     * Track info from the row's context menu of a newly opened screen (Robolectric prepares a
     * managed dialog only when it creates it): the progress dialog, then the info dialog.
     */
    private Dialog trackInfo(int position) {
        host.launch();
        Dialog info = host.trackInfo(position);
        // The progress dialog must have been shown first, and dialog 3 must be gone once the info
        // dialog is up.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertEquals(null, shadowOf(host.get()).getDialogById(3));
        return info;
    }

    @Test
    public void progressDialogWithNoTrackEndsInTheFailureToast() {
        Audio523706 activity = host.launch();
        // Dialog 3 raised with no track asked for ends in the failure toast and is removed.
        activity.showDialog(3);
        idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getDialogById(3));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        Audio523706 activity = host.launch();
        host.contextMenu(1, "Share");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the title followed by the track's URL.
        assertEquals("Listening to Summer Rain (single) " + SINGLE, share.getStringExtra(Intent.EXTRA_TEXT));

        host.tap(5);
        // After tapping the stream, the menu's share sends the stream's title and URL.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        assertEquals("Listening to Sunset Drive Radio http://radio.example.com:8000/stream",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        host.launch();
        host.contextMenu(1, "Download and play");
        // the download's end starts the player with the screen's play intent
        host.waitFor(() -> host.cache.getItem(SINGLE).state == CacheItem.CacheState.DOWNLOADED);
        // host.run() delivers the play intent sent when the download ended. The last data source
        // played must be the cached file's path, not the URL.
        host.run();
        File file = new File(host.cache.getPath(SINGLE));
        assertTrue(file.exists());
        assertTrue(host.player.isPlaying());
        assertEquals("Summer Rain (single)", host.text(R.id.track_title));
        assertEquals(DataSource.toDataSource(file.getPath()), host.played.get(host.played.size() - 1));
    }

    @Test
    public void cancelStopsTheDownloadUnderWay() throws Exception {
        host.launch();
        // Both picks queue intents without delivering them; deliverNext hands them over one at a
        // time below.
        host.pick(1, "Download");
        idle();
        host.pick(1, "Cancel download");
        idle();
        // a slow network: the download's request is answered only after the cancel has arrived
        try (ServerSocket gate = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            gate.setSoTimeout(10_000);
            // Pointing the proxy port at the gate sends the download's HTTP request there.
            System.setProperty("http.proxyPort", String.valueOf(gate.getLocalPort()));
            assertEquals(FileDownloader.class.getName(), host.deliverNext().getComponent().getClassName());
            // Accepting holds the request unanswered while the CANCEL is delivered.
            try (Socket held = gate.accept()) {
                assertEquals(P + "FileDownloader.action.CANCEL", host.deliverNext().getAction());
                InputStream request = held.getInputStream();
                // Reads the request up to its blank line. n counts how much of CRLF CRLF has
                // matched; a mismatching '\r' restarts the match at 1 and any other byte at 0. For
                // example, "\r\n\r\r\n\r\n" goes 1, 2, 3, 1, 2, 3, 4 and ends on the last byte,
                // and end of stream also stops the loop.
                for (int n = 0, c; n < 4 && (c = request.read()) != -1; ) {
                    n = c == "\r\n\r\n".charAt(n) ? n + 1 : c == '\r' ? 1 : 0;
                }
                OutputStream out = held.getOutputStream();
                // A 4-byte body answers the request, yet the downloader must still end CANCELLED
                // and leave no file.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: 4\r\n\r\nRIFF")
                        .getBytes(StandardCharsets.US_ASCII));
                out.flush();
                host.waitFor(() -> host.cache.getItem(SINGLE).state == CacheItem.CacheState.CANCELLED);
            }
        }
        assertFalse(new File(host.cache.getPath(SINGLE)).exists());
    }

    @Test
    public void resetPositionStartsThePlayingTrackOver() {
        host.launch();
        host.tap(1);
        // 3.5 s of play shows 0:03, so the label drops the part of a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", host.text(R.id.time_current));
        // A saved position of 3000 in the cache record gives the reset something to clear.
        host.cache.setProgress(SINGLE, 3000);
        host.contextMenu(1, "Play from the start next time");
        // The reset moves the player near the start, sets the label to 0:00 and zeroes the
        // record's position.
        assertTrue(host.player.getPosition() < 1000);
        assertEquals("0:00", host.text(R.id.time_current));
        assertEquals(0, host.cache.getItem(SINGLE).position);
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        host.launch();
        host.contextMenu(1, "Download");
        host.waitFor(() -> host.cache.getItem(SINGLE).state == CacheItem.CacheState.DOWNLOADED);
        File file = new File(host.cache.getPath(SINGLE));
        assertTrue(file.exists());

        host.contextMenu(1, "Delete downloaded file");
        // Unlike the download, the delete is checked at once. It also unpins the record and
        // returns it to READY.
        assertFalse(file.exists());
        assertFalse(host.cache.getItem(SINGLE).pinned);
        assertEquals(CacheItem.CacheState.READY, host.cache.getItem(SINGLE).state);
    }

    @Test
    public void oneProgressLoopRunsAtATimeAndNoneAfterStop() {
        host.launch();
        host.tap(0);
        // Restarting the screen while playing must not start a second loop, and 2 s later there is
        // still just one.
        host.restart();
        assertEquals(1, host.progressLoops());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, host.progressLoops());
        // Pausing then stopping the screen ends the loop.
        host.screen.pause().stop();
        assertEquals(0, host.progressLoops());
    }

    /** Whether the refresh spinner (a plain ProgressBar, unlike the seek bar) shows. */
    private static boolean spinnerShown(View view) {
        // The exact class is compared so the SeekBar, a ProgressBar subclass, never counts.
        if (view.getClass() == ProgressBar.class) return view.isShown();
        // The search goes depth first, and any shown plain ProgressBar anywhere under the view
        // makes the result true.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spinnerShown(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }
}
