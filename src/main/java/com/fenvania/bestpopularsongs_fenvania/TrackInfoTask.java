package com.fenvania.bestpopularsongs_fenvania;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The base of the track-info lookups a screen runs behind its progress dialog, so one field can
 * hold and cancel whichever runs. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Artist, album and year from a retriever whose data source is set; "" for a missing tag. */
    static TrackDetails readDetails(MediaMetadataRetriever retriever) {
        return new TrackDetails(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
