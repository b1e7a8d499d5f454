/*
 * A common AsyncTask base for the track-info lookups, plus a shared helper that reads tags through
 * MediaMetadataRetriever. The caller picks the kind of source through a Consumer that points the
 * retriever at it. Any runtime failure collapses into a null result, and the retriever is released
 * on every path.
 */
package com.fenvania.bestpopularsongs_fenvania;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * The base of the track-info lookups a screen runs behind its progress dialog, so one field can
 * hold and cancel whichever runs. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Artist, album and year of the source that setSource gives a new retriever; "" for a missing
     * tag, null when the source can't be reached or read.
     */
    static TrackDetails readDetails(Consumer<MediaMetadataRetriever> setSource) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The consumer sets the data source: an asset descriptor, a file path or a URL. Its
            // failures land in the RuntimeException catch below, as extraction failures do.
            setSource.accept(retriever);
            return new TrackDetails(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            // unreachable, or not a media file the retriever can read
            return null;
        } finally {
            try {
                // Runs after both the normal return and the null return. An IOException from
                // release is swallowed, so it never replaces the result already computed.
                retriever.release();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata returns null for a missing tag. tag() turns that into "", so
        // TrackDetails never holds null fields.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
