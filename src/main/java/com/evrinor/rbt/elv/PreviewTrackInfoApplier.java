/*
 * TrackInfoListener that copies a fetched TrackInfo into Audio288127's track-info fields, then
 * opens dialog 2. Title and description always come from the bound item, while a null result sets
 * artist, album and year to empty strings. showingTrackInfo is set before the menu update and the
 * dialog.
 */
package com.evrinor.rbt.elv;

final class PreviewTrackInfoApplier implements TrackInfoListener {
	final Audio288127 activity;
	final AudioItem item;
	
	PreviewTrackInfoApplier(Audio288127 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo data) {
		activity.removeDialog(3);
		activity.stopRefreshAnimation();
		activity.trackInfoTitle = item.title;
		if (data != null) {
			activity.trackInfoArtist = data.artist;
			activity.trackInfoAlbum = data.album;
			activity.trackInfoYear = data.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshPlaylistView();
		activity.showingTrackInfo = true;
		activity.updateRefreshMenuItem();
		activity.showDialog(2);
	}
}
