package com.fenvania.bestpopularsongs_fenvania;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads artist, album and year from the tags of a track given by URL (a remote file) or by path.
 */
public class FileInfoTask extends TrackInfoTask<String, TrackDetails> {
    private final DetailsCallback callback;

    public FileInfoTask(DetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // the one-argument form reads local files only
            if (url.contains("://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return readDetails(retriever);
        } catch (RuntimeException e) {
            // unreachable, or not a media file the retriever can read
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onDetails(details);
    }
}
