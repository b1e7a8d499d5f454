/*
 * Passes the outcome of a stream-info lookup for one item back to the activity. A result goes to
 * showTrackInfo; an error message is kept in lastBadHtml only for BAD_URL and BAD_PAGE, and other
 * errors are ignored.
 */
package com.fenvania.bestpopularsongs_fenvania;

final class TrackInfoResultListener implements LiveStreamInfoTask.Listener {
    final Audio523700 owner;
    final AudioItem item;

    TrackInfoResultListener(Audio523700 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String error, int resultCode) {
        if (resultCode == LiveStreamInfoTask.BAD_URL || resultCode == LiveStreamInfoTask.BAD_PAGE) {
            this.owner.lastBadHtml = error;
        }
    }
}
