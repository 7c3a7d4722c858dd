/*
 * Runnable that fills Audio288127's track-info fields from one item alone. Title and description
 * come from the item, and artist, album, year and shoutcast are set to empty strings. It then
 * refreshes the list view and opens dialog 2.
 */
package com.evrinor.rbt.elv;

final class PreviewReloadTask implements Runnable {
	final Audio288127 activity;
	final AudioItem item;
	
	PreviewReloadTask(Audio288127 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopRefreshAnimation();
		activity.updateRefreshMenuItem();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshPlaylistView();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
