/*
 * Runs the three track-info AsyncTasks under Robolectric and checks what each one reports to a
 * shared Recorder. The live-stream tests point LiveStreamInfoTask at real HTTP servers on
 * loopback: MediaHost, reached through the proxy setting, or a small JDK HttpServer whose reply
 * status the test switches between runs. The detail tests register tags or a failure with
 * ShadowMediaMetadataRetriever, keyed by data source, before AssetInfoTask or FileInfoTask reads
 * them. Every task goes through finish, so its callbacks have run before the assertions.
 */
package com.fenvania.bestpopularsongs_fenvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stubs.MediaHost;

/**
 * Robolectric supplies the Android classes used here (AsyncTask, Looper, the file descriptors) and
 * the shadow retriever that serves registered tags.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Gives each test a fresh directory, which is deleted after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Records what a task reports. */
    static class Recorder implements LiveStreamInfoTask.Listener, DetailsCallback {
        /**
         * Each entry is stored as "code:text", so a single list comparison checks the codes, the
         * texts, how many errors there were and their order.
         */
        final List<String> errors = new ArrayList<>();
        StreamInfo info;
        TrackDetails details;
        /**
         * Set by either result callback, so a task that reported null details can be told apart
         * from one that reported nothing.
         */
        boolean called;

        @Override
        public void onResult(StreamInfo info) {
            this.info = info;
            called = true;
        }

        @Override
        public void onError(String text, int code) {
            errors.add(code + ":" + text);
        }

        @Override
        public void onDetails(TrackDetails details) {
            this.details = details;
            called = true;
        }
    }

    /** Waits for an executed task, then runs its result on the main thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Blocks until doInBackground ends on the executor, and throws if that takes more than 20
        // seconds; onPostExecute is only posted to the main looper at this point.
        task.get(20, TimeUnit.SECONDS);
        // Runs the posted onPostExecute, and with it the Recorder callbacks; without this the
        // Recorder would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamInfoReadsTheServersListenersAndSongTitle() throws Exception {
        File root = folder.newFolder("radio");
        // The 4096 zero bytes only need to exist: MediaHost keeps resending them on /stream, and
        // its song title comes from the file name.
        Files.write(new File(root, "Morning Song.mp3").toPath(), new byte[4096]);
        // Port 0 picks a free port, and useAsProxy routes radio.example.net to it, so the task's
        // URL keeps its own host.
        MediaHost host = new MediaHost(root, "Morning Song.mp3").start(0).useAsProxy();
        HttpURLConnection listener = (HttpURLConnection) new URL("http://radio.example.net:8000/stream").openConnection();
        try {
            // getInputStream returns only once MediaHost has sent headers, and it counts the
            // listener before sending them, so the status line already reads 1 current, 1 peak and
            // 1 unique when the task asks.
            listener.getInputStream().read(new byte[16]);
            Recorder recorder = new Recorder();
            finish(new LiveStreamInfoTask(recorder).execute("http://radio.example.net:8000/stream"));

            assertTrue(recorder.errors.isEmpty());
            StreamInfo info = recorder.info;
            assertEquals(1, info.status);
            assertEquals(1, info.currentListeners);
            assertEquals(1, info.uniqueListeners);
            assertEquals(1, info.peakListeners);
            assertEquals(MediaHost.MAX_LISTENERS, info.maxListeners);
            assertEquals(128, info.bitrate);
            // MediaHost drops the extension from the streamed file's name, so "Morning Song.mp3"
            // becomes "Morning Song".
            assertEquals("Morning Song", info.getSongTitle());
        } finally {
            // Hanging up makes the server's next write fail, which ends the stream loop; stop then
            // clears the proxy properties so later connections go direct.
            listener.disconnect();
            host.stop();
        }
    }

    @Test
    public void liveStreamErrorsGoToOnErrorThenTheEmptyInfo() throws Exception {
        String badPage = "<html><body>Welcome to our web site</body></html>";
        // A one-element array lets the handler lambda read a value the test changes later, since a
        // captured local variable has to stay effectively final.
        int[] status = {200};
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (status[0] == 200 ? badPage : "<html><body>Not found</body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The URL names the loopback address and the chosen port directly, so no proxy is
        // involved.
        String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/stream";
        try {
            Recorder page = new Recorder();
            finish(new LiveStreamInfoTask(page).execute(url));
            // A 200 page that is not a status line is expected to give code -1 with the URL as its
            // text; assertSame then requires the one shared empty StreamInfo, not an equal copy.
            assertEquals(List.of("-1:" + url), page.errors);
            assertSame(StreamInfo.empty(), page.info);

            // The handler reads the status on every request, so the next task gets a 404 from the
            // same server.
            status[0] = 404;
            Recorder missing = new Recorder();
            finish(new LiveStreamInfoTask(missing).execute(url));
            // For an HTTP error, the expected text is the response body and the expected code is
            // the HTTP status.
            assertEquals(List.of("404:<html><body>Not found</body></html>"), missing.errors);
            assertSame(StreamInfo.empty(), missing.info);

            Recorder noServer = new Recorder();
            // No server is behind this URL; the test expects code -3 with the URL as its text for
            // this non-HTTP scheme.
            finish(new LiveStreamInfoTask(noServer).execute("rtsp://radio.example.net/live"));
            assertEquals(List.of("-3:rtsp://radio.example.net/live"), noServer.errors);
            assertSame(StreamInfo.empty(), noServer.info);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void assetAndFileDetailsComeFromTheTags() throws Exception {
        File file = folder.newFile("a.mp3");
        Files.write(file.toPath(), new byte[1024]);
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 1024);
        // The shadow retriever finds tags only under a DataSource equal to what setDataSource
        // receives, so this key is built from the asset's descriptor, offset 0 and length 1024.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, 1024);
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        Recorder fromAsset = new Recorder();
        finish(new AssetInfoTask(fromAsset).execute(asset));
        assertEquals("The Band", fromAsset.details.artist);
        assertEquals("First Album", fromAsset.details.album);
        // No year is registered for the asset, and the expected value is an empty string rather
        // than null.
        assertEquals("", fromAsset.details.year);

        String url = "http://music.example.net/songs/b.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hits");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Recorder fromFile = new Recorder();
        finish(new FileInfoTask(fromFile).execute(url));
        assertEquals("Singer", fromFile.details.artist);
        assertEquals("Hits", fromFile.details.album);
        assertEquals("1999", fromFile.details.year);

        String broken = "http://music.example.net/songs/broken.mp3";
        // The key pairs the URL with an empty header map, and setDataSource on that source then
        // throws IllegalArgumentException.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<>()),
                new IllegalArgumentException("not media"));
        Recorder unreadable = new Recorder();
        finish(new FileInfoTask(unreadable).execute(broken));
        assertTrue(unreadable.called);
        // An unreadable source still produces a callback, and its details are null.
        assertNull(unreadable.details);
    }
}
