/*
 * Fills the owner activity's track-info fields once track details arrive, then replaces the
 * loading dialog with the info dialog. With null details, artist, album and year become empty
 * strings, while title and description still come from the item.
 */
package com.fenvania.bestpopularsongs_fenvania;

final class TrackDetailsCallback implements DetailsCallback {
    final Audio523700 owner;
    final AudioItem item;

    TrackDetailsCallback(Audio523700 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onDetails(TrackDetails details) {
        this.owner.removeDialog(Audio523700.TRACK_LOADING_DIALOG);
        this.owner.clearTrackInfo();
        this.owner.trackTitle = this.item.title;
        if (details != null) {
            this.owner.trackArtist = details.artist;
            this.owner.trackAlbum = details.album;
            this.owner.trackYear = details.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.updateTrackInfoText();
        this.owner.showingTrackInfo = true;
        // Runs after showingTrackInfo is set and just before the info dialog is shown.
        this.owner.resetTrackInfoState();
        this.owner.showDialog(Audio523700.TRACK_INFO_DIALOG);
    }
}
