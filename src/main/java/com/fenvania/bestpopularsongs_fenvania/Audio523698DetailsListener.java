/*
 * Receives the TrackDetails lookup result for one AudioItem and writes it into Audio523698's track
 * info fields, then replaces the progress dialog with the track info dialog. The title and
 * description always come from the item, not from the tags, and the shoutcast field is always
 * blanked.
 */
package com.fenvania.bestpopularsongs_fenvania;

final class Audio523698DetailsListener
    implements DetailsCallback
{

    Audio523698DetailsListener(Audio523698 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDetails(TrackDetails details)
    {
        // The progress dialog is removed first, so it is gone before the info dialog opens.
        outer.removeDialog(Audio523698.DIALOG_PROGRESS);
        outer.clearTrackInfo();
        outer.trackInfoTitle=item.title;
        // Without details, artist, album and year are set empty, never left null.
        if (details != null)
        {
            outer.trackInfoArtist=details.artist;
            outer.trackInfoAlbum=details.album;
            outer.trackInfoYear=details.year;
        } else
        {
            outer.trackInfoArtist="";
            outer.trackInfoAlbum="";
            outer.trackInfoYear="";
        }
        outer.trackInfoShoutcast="";
        outer.trackInfoDescription=item.description;
        // Builds the text from the fields just assigned, so it has to come after all six of them.
        outer.updateTrackInfoText();
        outer.showingTrackInfo=true;
        // Runs after the text is built and showingTrackInfo is set, whereas
        // Audio523698NoDetailsRunnable resets first.
        outer.resetTrackInfoState();
        outer.showDialog(Audio523698.DIALOG_TRACK_INFO);
    }

    /**
     * The screen whose fields are written and whose dialogs are switched.
     */
    final Audio523698 outer;
    final AudioItem item;
}
