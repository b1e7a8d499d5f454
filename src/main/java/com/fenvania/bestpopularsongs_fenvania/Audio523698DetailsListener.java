package com.fenvania.bestpopularsongs_fenvania;

final class Audio523698DetailsListener
    implements DetailsCallback
{

    Audio523698DetailsListener(Audio523698 audio523698, AudioItem audioitem)
    {
        outer = audio523698;
        item = audioitem;
    }

    @Override
    public final void onDetails(TrackDetails trackdetails)
    {
        // Dialog 3 is removed before dialog 2 is shown with the details.
        outer.removeDialog(3);
        Audio523698.clearTrackInfo(outer);
        outer.trackInfoTitle=item.title;
        // Without details, artist, album and year are set empty, never left null.
        if (trackdetails != null)
        {
            outer.trackInfoArtist=trackdetails.artist;
            outer.trackInfoAlbum=trackdetails.album;
            outer.trackInfoYear=trackdetails.year;
        } else
        {
            outer.trackInfoArtist="";
            outer.trackInfoAlbum="";
            outer.trackInfoYear="";
        }
        outer.trackInfoShoutcast="";
        outer.trackInfoDescription=item.description;
        Audio523698.updateTrackInfoText(outer);
        outer.showingTrackInfo=true;
        // Runs after the text is built and showingTrackInfo is set, whereas
        // Audio523698NoDetailsRunnable resets first.
        Audio523698.resetTrackInfoState(outer);
        outer.showDialog(2);
    }

    final Audio523698 outer;
    final AudioItem item;
}
