package com.fenvania.bestpopularsongs_fenvania;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio523706 activity;

    TrackInfoErrorRunnable(Audio523706 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, the same as on the success paths.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
