/*
 * Copies a tag lookup result into Audio523703's track info fields and switches its dialogs by
 * number. The item supplies the title and description, the details supply artist, album and year,
 * and shoutcast is always blanked.
 */
package com.fenvania.bestpopularsongs_fenvania;

/**
 * Fills the activity's track info fields for the item and then shows dialog 2 in place of dialog
 * 3.
 */
final class Audio523703DetailsListener implements DetailsCallback {

	final Audio523703 activity;
	final AudioItem item;
	
	Audio523703DetailsListener(Audio523703 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	
	@Override
	public final void onDetails(TrackDetails details) {
		// Dialog 3 is removed before anything else, so it is already gone when dialog 2 opens.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blanked so values from an earlier item
		// are not shown.
		if (details != null) {
			activity.trackInfoArtist = details.artist;
			activity.trackInfoAlbum = details.album;
			activity.trackInfoYear = details.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Runs after every field is assigned, so the text reflects this item alone.
		activity.updateTrackInfoText();
		activity.showingTrackInfo = true;
		// The reset comes after showingTrackInfo is set, the reverse of
		// Audio523703NoDetailsRunnable, which resets before it fills the fields.
		activity.resetTrackInfoState();
		activity.showDialog(2);
	}
}
