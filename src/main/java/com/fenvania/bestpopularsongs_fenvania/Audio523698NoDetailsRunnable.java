package com.fenvania.bestpopularsongs_fenvania;

/**
 * Shows the item's own title and description with empty artist, album and year.
 */
final class Audio523698NoDetailsRunnable
    implements Runnable
{

    Audio523698NoDetailsRunnable(Audio523698 audio523698, AudioItem audioitem)
    {
        outer = audio523698;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio523698.clearTrackInfo(outer);
        // Here the state reset comes before the fields are filled.
        Audio523698.resetTrackInfoState(outer);
        outer.trackInfoTitle=item.title;
        outer.trackInfoArtist="";
        outer.trackInfoAlbum="";
        outer.trackInfoYear="";
        outer.trackInfoShoutcast="";
        outer.trackInfoDescription=item.description;
        Audio523698.updateTrackInfoText(outer);
        outer.showingTrackInfo=true;
        outer.showDialog(2);
    }

    final Audio523698 outer;
    final AudioItem item;
}
