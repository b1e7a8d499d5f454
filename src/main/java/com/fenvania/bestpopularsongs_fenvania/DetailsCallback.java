/*
 * The single-method callback that both track-detail tasks call from onPostExecute.
 */
package com.fenvania.bestpopularsongs_fenvania;

/**
 * Receives the result of an AssetInfoTask or FileInfoTask on the main thread: the track's details,
 * or null when they could not be read.
 */
public interface DetailsCallback {
    void onDetails(TrackDetails details);
}
