/*
 * Posted when a track info lookup fails: it closes Audio523698's progress dialog and shows a long
 * toast instead of the info dialog.
 */
package com.fenvania.bestpopularsongs_fenvania;

import android.widget.Toast;

final class Audio523698InfoErrorRunnable
    implements Runnable
{

    Audio523698InfoErrorRunnable(Audio523698 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        // No track info field is touched, so values from an earlier item stay in place.
        outer.removeDialog(Audio523698.DIALOG_PROGRESS);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio523698 outer;
}
