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
        // Only result codes -3 and -1 keep the error text in lastBadHtml. Any other error is
        // ignored.
        if (resultCode == -3 || resultCode == -1) {
            this.owner.lastBadHtml = error;
        }
    }
}
