/*
 * Shows the track-info dialog using only the item's own title and description, with artist, album,
 * year and shoutcast empty. It follows the null-details path of TrackDetailsCallback, but calls
 * resetTrackInfoState before filling the fields.
 */
package com.fenvania.bestpopularsongs_fenvania;

final class TrackInfoFallback implements Runnable {
    final Audio523700 owner;
    final AudioItem item;

    TrackInfoFallback(Audio523700 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio523700.TRACK_LOADING_DIALOG);
        this.owner.clearTrackInfo();
        this.owner.resetTrackInfoState();
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.updateTrackInfoText();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio523700.TRACK_INFO_DIALOG);
    }
}
