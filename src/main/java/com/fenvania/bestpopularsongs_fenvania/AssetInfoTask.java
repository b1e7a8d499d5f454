/*
 * Reads a track's tags off the main thread: doInBackground points TrackInfoTask.readDetails at the
 * asset's descriptor, and onPostExecute hands the TrackDetails to the DetailsCallback on the main
 * thread. The callbacks in this app accept a null result.
 */
package com.fenvania.bestpopularsongs_fenvania;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads artist, album and year of an asset track from its tags. The task closes the descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {
    private final DetailsCallback callback;

    public AssetInfoTask(DetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read, so the task must be given exactly one.
        final AssetFileDescriptor file = files[0];
        try {
            // The offset and length limit the read to this asset's own range, since the descriptor
            // may cover a larger packed file.
            return readDetails(retriever -> retriever.setDataSource(file.getFileDescriptor(),
                    file.getStartOffset(), file.getLength()));
        } finally {
            try {
                // Closing in finally releases the descriptor even when reading the tags throws.
                file.close();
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
