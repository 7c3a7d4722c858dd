/*
 * Receives track info for one AudioItem, closes dialog 3, ends the track-info request, fills the
 * activity's track-info fields and opens dialog 2.
 */
package com.evrinor.rbt.elv;

final class Audio288129ExpandListener implements TrackInfoListener {
    final Audio288129 audio;
    final AudioItem item;

    Audio288129ExpandListener(Audio288129 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo data) {
        audio.removeDialog(3);
        audio.finishTrackInfoRequest();
        
        audio.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year blanked so only the
        // item's title and description show.
        if(data != null) {
        	audio.trackInfoArtist = data.artist;
        	audio.trackInfoAlbum = data.album;
        	audio.trackInfoYear = data.year;
        }
        else {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.updateSeekBar();
        audio.showDialog(2);
    }
}
