package com.fenvania.bestpopularsongs_fenvania;

/**
 * A {@link LiveStreamInfoTask.Listener} callback.
 */
final class StreamResultCallback
        implements LiveStreamInfoTask.Listener {
    final Audio523706 activity;
    final AudioItem item;

    StreamResultCallback(Audio523706 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        activity.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String text, int errorCode) {
        // Only BAD_URL and BAD_PAGE keep the text, the stream's url, in lastBadHtml. Others are
        // ignored.
        switch (errorCode) {
            case LiveStreamInfoTask.BAD_URL:
            case LiveStreamInfoTask.BAD_PAGE:
                activity.lastBadHtml = text;
                break;
        }
    }
}
