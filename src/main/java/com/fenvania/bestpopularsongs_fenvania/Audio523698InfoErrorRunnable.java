package com.fenvania.bestpopularsongs_fenvania;

import android.widget.Toast;

final class Audio523698InfoErrorRunnable
    implements Runnable
{

    Audio523698InfoErrorRunnable(Audio523698 audio523698)
    {
        outer = audio523698;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the failure is shown.
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio523698 outer;
}
