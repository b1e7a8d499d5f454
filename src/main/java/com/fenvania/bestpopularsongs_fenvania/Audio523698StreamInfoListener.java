package com.fenvania.bestpopularsongs_fenvania;

/**
 * Listener for a live stream info lookup on one AudioItem.
 */
final class Audio523698StreamInfoListener
    implements LiveStreamInfoTask.Listener
{

    Audio523698StreamInfoListener(Audio523698 audio523698, AudioItem audioitem)
    {
        outer = audio523698;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamInfo streaminfo)
    {

        Audio523698.showTrackInfo(outer, item, streaminfo);

        return;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Codes -3 and -1 keep the message in lastBadHtml. Codes -2, 0 and any other code are
        // ignored.
        switch (i)
        {
        default:
            break;

        case -3: 
        case -1: 
            outer.lastBadHtml=s;
            break;

        case -2: 
        case 0:
            break;
        }
    }

    final Audio523698 outer;
    final AudioItem item;
}
