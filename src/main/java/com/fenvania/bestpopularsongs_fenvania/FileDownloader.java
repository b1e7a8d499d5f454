/*
 * Requests come in through onStartCommand and run in arrival order on one worker thread. A cancel
 * intent only records a cutoff time per URL in a concurrent map, and the worker checks that map
 * before and during each download. download() takes a request through the cancel check, the
 * overwrite check, the HTTP status and MIME-type checks and then the copy loop, and it reports
 * each stage by local broadcast. Every start, whether cancel or request, also queues
 * stopSelf(startId) behind its own work.
 */
package com.fenvania.bestpopularsongs_fenvania;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other on its own thread. An intent with no
 * action is a request; FileDownloader.action.CANCEL stops the requests for its FROM_URI made
 * before its TIMESTAMP, queued or running. Results are local broadcasts
 * (FileDownloader.broadcast.DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carry the
 * request's extras, PROGRESS with PROGRESS_BYTES and TOTAL_BYTES, ERROR with ERROR_MESSAGE. A
 * failed or cancelled download leaves no file behind, and an existing file is not overwritten
 * unless OVERWRITE is set.
 */
public class FileDownloader extends Service {
    /**
     * A single thread means downloads never overlap, and each stopSelf task runs after every
     * download queued before it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Maps a URL to its latest cancel time. It is written on the main thread and read on the
     * worker. Entries are only ever put, never removed, so an old cancel keeps stopping every
     * later request for that URL whose timestamp is at or before it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each start also queues its stopSelf, so the service stops after the last queued request.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // A cancel that has no TIMESTAMP uses the time now, so it stops every request for that URL
        // stamped up to this moment.
        if ("com.fenvania.bestpopularsongs_fenvania.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.FROM_URI"),
                    intent.getLongExtra("com.fenvania.bestpopularsongs_fenvania.extra.TIMESTAMP", System.currentTimeMillis()));
        } else {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                }
            });
        }
        // stopSelf(startId) stops the service only when startId is the newest start. An earlier
        // start's stop therefore does nothing while newer work is still queued.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                stopSelf(startId);
            }
        });
        // With START_NOT_STICKY, a killed process does not restart the service, and any queued
        // requests are dropped.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown() lets the tasks already queued run, but it accepts no new ones.
        worker.shutdown();
        super.onDestroy();
    }

    private boolean isCancelled(String url, long time) {
        Long cancelTime = cancelTimes.get(url);
        // A cancel at time T stops requests with a TIMESTAMP at or below T. For example, a cancel
        // at 1000 stops a request stamped 1000 but not one stamped 1001. A request without
        // TIMESTAMP reads as 0, so any cancel for its URL stops it.
        return cancelTime != null && cancelTime >= time;
    }

    private void broadcast(String result, Intent request) {
        broadcast(new Intent("com.fenvania.bestpopularsongs_fenvania.FileDownloader.broadcast." + result), request);
    }

    private void broadcast(Intent i, Intent request) {
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied onto the broadcast, so receivers get FROM_URI, TIMESTAMP
        // and the rest back. These are added after the result's own extras, so a request extra
        // with the same key would replace the result's value.
        i.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private void broadcastError(Intent request, String message) {
        Intent i = new Intent("com.fenvania.bestpopularsongs_fenvania.FileDownloader.broadcast.ERROR");
        i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.ERROR_MESSAGE", message);
        broadcast(i, request);
    }

    private void download(Intent request) {
        final String url = request.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.FROM_URI");
        final long time = request.getLongExtra("com.fenvania.bestpopularsongs_fenvania.extra.TIMESTAMP", 0);
        final File file = new File(request.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.TO_PATH"));
        if (isCancelled(url, time)) {
            broadcast("CANCELLED", request);
            return;
        }
        // This check runs before any connection is opened. With OVERWRITE set, the
        // FileOutputStream below truncates the existing file instead.
        if (!request.getBooleanExtra("com.fenvania.bestpopularsongs_fenvania.extra.OVERWRITE", false) && file.exists()) {
            broadcastError(request, "File exists: " + file);
            return;
        }
        broadcast("DOWNLOADING", request);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = request.getStringExtra("com.fenvania.bestpopularsongs_fenvania.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
                return;
            }
            // "text/html; charset=UTF-8" is refused as text/html
            String type = connection.getContentType();
            // The type is lower-cased before the lookup, so the refused list only matches if it
            // holds lower-case types.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase();
            ArrayList<String> refused = request.getStringArrayListExtra("com.fenvania.bestpopularsongs_fenvania.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                broadcastError(request, "Refused MIME type " + mimeType + ": " + url);
                return;
            }

            // getContentLengthLong() returns -1 when the length is unknown. Clamping it makes
            // TOTAL_BYTES 0 in that case, so 0 means the length is unknown.
            long total = Math.max(connection.getContentLengthLong(), 0);
            long done = 0;
            long shown = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                // Cancellation is checked before each read, so a cancel sent mid-download takes
                // effect at the next buffer. The assignment inside the condition keeps the last
                // result for the branch after the loop.
                while (!(cancelled = isCancelled(url, time)) && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    // at most two progress reports a second
                    if (System.currentTimeMillis() - shown >= 500) {
                        // shown starts at 0, so the first buffer always sends a report.
                        shown = System.currentTimeMillis();
                        Intent i = new Intent("com.fenvania.bestpopularsongs_fenvania.FileDownloader.broadcast.PROGRESS");
                        i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.PROGRESS_BYTES", done);
                        i.putExtra("com.fenvania.bestpopularsongs_fenvania.extra.TOTAL_BYTES", total);
                        broadcast(i, request);
                    }
                }
            }
            if (cancelled) {
                // By this point try-with-resources has closed the output stream, and the partial
                // file is removed so a cancelled request leaves nothing behind.
                file.delete();
                broadcast("CANCELLED", request);
            } else {
                broadcast("DOWNLOADED", request);
            }
        } catch (IOException e) {
            // This catches every IO failure: a malformed URL (MalformedURLException is an
            // IOException), a file that cannot be opened, or a connection dropped mid-copy. Each
            // one deletes whatever was written and reports the exception text.
            file.delete();
            broadcastError(request, e.toString());
        } finally {
            // This runs on every exit, including the early HTTP and MIME-type error returns.
            if (connection != null) connection.disconnect();
        }
    }
}
