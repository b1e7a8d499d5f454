/*
 * doInBackground hands TrackInfoTask.readDetails a lambda that only decides how to open the
 * retriever, and the resulting details go to the DetailsCallback from onPostExecute on the main
 * thread.
 */
package com.fenvania.bestpopularsongs_fenvania;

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
        final String url = urls[0];
        return readDetails(retriever -> {
            // the one-argument form reads local files only
            if (url.contains("://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
        });
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onDetails(details);
    }
}
