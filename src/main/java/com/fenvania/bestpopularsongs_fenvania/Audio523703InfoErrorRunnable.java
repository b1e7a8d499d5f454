/*
 * Holds only the activity and touches none of its track info fields, so whatever an earlier lookup
 * left there stays.
 */
package com.fenvania.bestpopularsongs_fenvania;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio523703InfoErrorRunnable implements Runnable {
	final Audio523703 activity;
	
	Audio523703InfoErrorRunnable(Audio523703 activity) {
		this.activity = activity;
	}

	
	@Override
	public final void run() {
		activity.removeDialog(3);
		// The activity serves as the Context for the toast.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
