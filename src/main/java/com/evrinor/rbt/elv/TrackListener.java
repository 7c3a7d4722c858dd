/*
 * ItemListener bound to one item. A metadata result is passed to Audio288125.showTrackInfo with
 * that item. On error codes -3 and -1 the text is stored in lastBadHtml, and other codes are
 * ignored.
 */
package com.evrinor.rbt.elv;

final class TrackListener implements PlaylistListener.ItemListener {
	final Audio288125 activity;
	final AudioItem item;
	
	TrackListener(Audio288125 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackResult(StreamMetadata result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onTrackError(String trackInfo, int errCode) {
		switch (errCode) {
		case -3:
		case -1:
			// Keep the response text for these errors
			activity.lastBadHtml = trackInfo;
			break;
		default:
			break;
		}
	}
}
