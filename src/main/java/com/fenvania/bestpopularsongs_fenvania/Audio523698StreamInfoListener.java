/*
 * Connects a LiveStreamInfoTask lookup back to Audio523698. A result goes to showTrackInfo
 * together with the item kept here, and a BAD_URL or BAD_PAGE error leaves its text in
 * lastBadHtml.
 */
package com.fenvania.bestpopularsongs_fenvania;

/**
 * Listener for a live stream info lookup on one AudioItem.
 */
final class Audio523698StreamInfoListener
    implements LiveStreamInfoTask.Listener
{

    Audio523698StreamInfoListener(Audio523698 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo info)
    {

        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String text, int code)
    {
        // Other error codes are dropped: nothing is stored or shown for them.
        switch (code)
        {
        case LiveStreamInfoTask.BAD_URL:
        case LiveStreamInfoTask.BAD_PAGE:
            // Only the text is kept; no dialog is closed and no message is shown from here.
            outer.lastBadHtml=text;
            break;
        }
    }

    final Audio523698 outer;
    final AudioItem item;
}
