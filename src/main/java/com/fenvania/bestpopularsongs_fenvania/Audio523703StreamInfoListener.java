/*
 * Routes a LiveStreamInfoTask's outcome back to Audio523703. On success it calls showTrackInfo
 * with the item kept at construction; for BAD_URL and BAD_PAGE it stores the returned text in
 * lastBadHtml.
 */
package com.fenvania.bestpopularsongs_fenvania;

/**
 * Callback for {@link LiveStreamInfoTask} results.
 * 
 */
final class Audio523703StreamInfoListener implements LiveStreamInfoTask.Listener {

	final Audio523703 activity;
	final AudioItem item;
	
	/**
	 * Keeps the activity and item so the result can be handed back to the activity for this item.
	 */
	Audio523703StreamInfoListener(Audio523703 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	
	@Override
	public final void onResult(StreamInfo loadResult) {
		activity.showTrackInfo(item, loadResult);
	}

	@Override
	public final void onError(String html, int code) {
		// Any other code falls through the switch and is dropped without effect.
		switch (code) {
			case LiveStreamInfoTask.BAD_URL:
			case LiveStreamInfoTask.BAD_PAGE:
				activity.lastBadHtml = html;
			break;
			
		}
	}
}
