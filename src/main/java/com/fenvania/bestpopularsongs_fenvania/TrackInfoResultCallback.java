package com.fenvania.bestpopularsongs_fenvania;

/**
 * A {@link DetailsCallback} that shows the track info with the received details.
 */
final class TrackInfoResultCallback
        implements DetailsCallback {
    final Audio523706 activity;
    final AudioItem item;

    TrackInfoResultCallback(Audio523706 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDetails(TrackDetails trackDetails) {
        // Dialog 3 is removed before dialog 2 is shown, the same as in the runnables for the other
        // outcomes.
        activity.removeDialog(3);
        activity.clearTrackInfo();

        activity.trackInfoTitle = item.title;
        // Null details leave artist, album and year empty, matching ShowTrackInfoRunnable.
        if (trackDetails != null) {
            activity.trackInfoArtist = trackDetails.artist;
            activity.trackInfoAlbum = trackDetails.album;
            activity.trackInfoYear = trackDetails.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;


        // The text is updated only after every text field has been set.
        activity.updateTrackInfoText();

        activity.showingTrackInfo = true;
        activity.resetTrackInfoState();

        activity.showDialog(2);
    }

}
