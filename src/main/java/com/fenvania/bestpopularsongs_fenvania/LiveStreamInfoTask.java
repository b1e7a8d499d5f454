/*
 * doInBackground turns the stream URL into the status-page URL on the same host and port, fetches
 * it with timeouts and a capped read, and parses seven comma-separated fields from the page body.
 * Nothing throws out of the task: fail() stores a text and a code in fields and returns an empty
 * StreamInfo. onPostExecute then runs on the main thread and reports the stored error before
 * passing on the result. An AsyncTask instance executes only once, so the error fields never carry
 * over between runs.
 */
package com.fenvania.bestpopularsongs_fenvania;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page of a live stream's server (SHOUTcast's /7.html on the stream's host and
 * port). Its body holds one line: current listeners, status, peak, max, unique listeners, bitrate,
 * song title. A failure goes to onError and then onResult gets StreamInfo.empty(), so the screen's
 * progress dialog always ends.
 */
public class LiveStreamInfoTask extends TrackInfoTask<String, StreamInfo> {
    /** onError code: the server sent a page that is not a status page; the text is the URL. */
    public static final int BAD_PAGE = -1;
    /** onError code: the server could not be reached or stopped answering; the text says why. */
    public static final int NO_CONNECTION = -2;
    /** onError code: the stream URL names no web server; the text is the URL. */
    public static final int BAD_URL = -3;

    private static final int TIMEOUT_MILLIS = 15000;
    /** A status page is short; a server that sends the stream instead is cut off here. */
    private static final int MAX_PAGE_BYTES = 65536;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Receives the result on the main thread. An HTTP error calls onError with the error page and
     * the HTTP status code; the other failures use the codes above.
     */
    public interface Listener {
        void onResult(StreamInfo info);

        void onError(String text, int code);
    }

    private final Listener listener;
    private String errorText;
    private int errorCode;

    public LiveStreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        URL statusPage;
        try {
            URL stream = new URL(urls[0]);
            if (!stream.getProtocol().startsWith("http") || stream.getHost().isEmpty()) {
                return fail(urls[0], BAD_URL);
            }
            // getPort() returns -1 when the URL names no port, and URL then uses the protocol's
            // default port. The stream URL's path, query and fragment are dropped.
            statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            return fail(urls[0], BAD_URL);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast serves the status page to browsers only; other clients get the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // getErrorStream() can return null, and read() turns that into "" so onError still
                // receives a string.
                return fail(read(connection.getErrorStream()), code);
            }
            String page = read(connection.getInputStream());
            StreamInfo info = parse(page);
            return info != null ? info : fail(urls[0], BAD_PAGE);
        } catch (IOException e) {
            // String.valueOf gives the exception's class and message, for example a
            // SocketTimeoutException after 15 seconds without data.
            return fail(String.valueOf(e), NO_CONNECTION);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // Only fail() sets errorText, so null here means the fetch succeeded.
        if (errorText != null) {
            listener.onError(errorText, errorCode);
        }
        listener.onResult(info);
    }

    private StreamInfo fail(String text, int code) {
        errorText = text;
        errorCode = code;
        return StreamInfo.empty();
    }

    /** The status line inside the page's body, or null when the page holds none. */
    private static StreamInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 keeps commas inside the song title. For example,
        // "5,1,10,100,4,128,Artist, Song" splits into six numbers plus the title "Artist, Song".
        String[] fields = body.group(1).trim().split(",", 7);
        // Fewer than seven fields, for example from an empty body, means the page is not a status
        // page.
        if (fields.length < 7) {
            return null;
        }
        try {
            // A non-numeric count, such as ordinary HTML text that happens to contain commas,
            // throws NumberFormatException and gives null.
            return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Size is checked before each read, so the result can pass MAX_PAGE_BYTES by up to one
            // buffer. For example, 65535 bytes plus a full 4096-byte read gives 69631 bytes.
            while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The bytes are decoded as UTF-8 whatever charset the server declares. A multi-byte
            // character cut at the limit decodes to a replacement character.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
