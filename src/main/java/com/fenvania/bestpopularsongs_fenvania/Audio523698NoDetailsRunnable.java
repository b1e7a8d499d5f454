/*
 * Runs when Audio523698's info dialog is to open without tag details. It closes the progress
 * dialog, then clears and resets the state, assigns all six fields and shows DIALOG_TRACK_INFO.
 */
package com.fenvania.bestpopularsongs_fenvania;

/**
 * Shows the item's own title and description with empty artist, album and year.
 */
final class Audio523698NoDetailsRunnable
    implements Runnable
{

    Audio523698NoDetailsRunnable(Audio523698 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio523698.DIALOG_PROGRESS);
        outer.clearTrackInfo();
        // Here the state reset comes before the fields are filled.
        outer.resetTrackInfoState();
        outer.trackInfoTitle=item.title;
        // Artist, album and year are set to empty strings, so they are never null here, whatever
        // clearTrackInfo left.
        outer.trackInfoArtist="";
        outer.trackInfoAlbum="";
        outer.trackInfoYear="";
        outer.trackInfoShoutcast="";
        outer.trackInfoDescription=item.description;
        // Built only after every field is set, so no earlier item's artist or album remains in the
        // text.
        outer.updateTrackInfoText();
        outer.showingTrackInfo=true;
        outer.showDialog(Audio523698.DIALOG_TRACK_INFO);
    }

    final Audio523698 outer;
    final AudioItem item;
}
