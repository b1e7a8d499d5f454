/*
 * Stand-in for the internet hosts that the track lists point at: a SHOUTcast-style radio server
 * (status page /7.html and a live stream at /stream) and plain web servers of audio and playlist
 * files. One small HTTP server on this machine serves real bytes from a folder and reports its
 * real listener counts. Runs and tests reach it through the JVM's proxy setting
 * (http.proxyHost / http.proxyPort, see useAsProxy), so the track URLs keep their own hosts.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class MediaHost {
    public static final int MAX_LISTENERS = 32;
    /** A listener hears the stream for at most this long, so every request ends by itself. */
    public static final long STREAM_MILLIS = 60_000;

    private final File root;
    private final String streamFile;
    private HttpServer server;
    private int listeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<>();

    /** Serves the files below root; /stream plays streamFile (a file below root) in a loop. */
    public MediaHost(File root, String streamFile) {
        this.root = root;
        this.streamFile = streamFile;
    }

    public MediaHost start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Points this JVM's HTTP connections at the server, whatever host a URL names. */
    public MediaHost useAsProxy() {
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(port()));
        return this;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    public synchronized int listeners() {
        return listeners;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                status(ex);
            } else if (path.equals("/stream")) {
                stream(ex);
            } else {
                file(ex, new File(root, path));
            }
        } finally {
            ex.close();
        }
    }

    /** SHOUTcast's one-line status: current,status,peak,max,unique,bitrate,song title. */
    private void status(HttpExchange ex) throws IOException {
        String line;
        synchronized (this) {
            // The status digit is always 1 and the bitrate always 128, whatever file is streamed,
            // while a SHOUTcast server reports whether a source is connected and the stream's real
            // bitrate.
            line = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                    + ",128," + songTitle();
        }
        send(ex, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private String songTitle() {
        String name = new File(streamFile).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private void stream(HttpExchange ex) throws IOException {
        byte[] data = Files.readAllBytes(new File(root, streamFile).toPath());
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(ex.getRemoteAddress().getAddress().getHostAddress() + ":" + ex.getRemoteAddress().getPort());
        }
        try {
            ex.getResponseHeaders().set("Content-Type", contentType(streamFile));
            ex.getResponseHeaders().set("icy-name", songTitle());
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            long end = System.currentTimeMillis() + STREAM_MILLIS;
            while (System.currentTimeMillis() < end) {
                // The whole file is resent every 100 ms without pacing to a bitrate, and no
                // in-stream title metadata is ever interleaved, unlike a SHOUTcast server that
                // sends it when a client asks with Icy-MetaData.
                out.write(data);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener hung up
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private void file(HttpExchange ex, File f) throws IOException {
        if (!f.isFile() || !f.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            send(ex, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".ogg")) return "audio/ogg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".m3u")) return "audio/x-mpegurl";
        if (n.endsWith(".pls")) return "audio/x-scpls";
        if (n.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    /** Runs the server alone: MediaHost PORT FOLDER STREAM_FILE */
    public static void main(String[] args) throws IOException {
        new MediaHost(new File(args[1]), args[2]).start(Integer.parseInt(args[0]));
    }
}
