package com.fenvania.bestpopularsongs_fenvania;

import android.app.Activity;
import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved (Audio523700 and Audio523706).
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Activity owner;

    TrackInfoErrorRunnable(Activity audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed first, the same as on the success paths.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
