/*
 * Clears and resets Audio523703's track info state before filling it, the opposite order to
 * Audio523703DetailsListener, which resets after setting showingTrackInfo.
 */
package com.fenvania.bestpopularsongs_fenvania;

/**
 * Shows the same track info dialog as Audio523703DetailsListener, but with only the item's title
 * and description filled in.
 */
final class Audio523703NoDetailsRunnable implements Runnable {
	final Audio523703 activity;
	final AudioItem item;
	
	Audio523703NoDetailsRunnable(Audio523703 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.resetTrackInfoState();
		activity.trackInfoTitle = item.title;
		// Set to empty strings so they are never null here, whatever clearTrackInfo left.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoText();
		activity.showingTrackInfo = true;
		// showingTrackInfo is already true when dialog 2 is requested.
		activity.showDialog(2);
	}
}
