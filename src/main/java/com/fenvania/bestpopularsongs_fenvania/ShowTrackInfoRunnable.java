package com.fenvania.bestpopularsongs_fenvania;

/**
 * Shows the track info without artist, album and year details.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio523706 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio523706 activity, AudioItem trackItem) {
        super();
        this.activity = activity;
        this.item = trackItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // resetTrackInfoState runs before the fields are set here, but after them in
        // TrackInfoResultCallback.
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        // Artist, album and year are always empty on this path.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoText();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
