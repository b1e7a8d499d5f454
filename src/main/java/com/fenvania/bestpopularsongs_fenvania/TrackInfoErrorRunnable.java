package com.fenvania.bestpopularsongs_fenvania;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio523700 owner;

    TrackInfoErrorRunnable(Audio523700 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.owner, com.fenvania.bestpopularsongs_fenvania.R.string.unable_to_get_track_info, 1).show();
    }
}
