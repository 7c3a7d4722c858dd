/*
 * Opens dialog 2 for an AudioItem with no track data: closes dialog 3, ends the track-info
 * request, and fills the activity's fields from the item alone.
 */
package com.evrinor.rbt.elv;

final class Audio288129ShowDialogRunnable implements Runnable {
	final Audio288129 audio;
    final AudioItem item;

    Audio288129ShowDialogRunnable(Audio288129 audio, AudioItem item) {
        this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
        audio.removeDialog(3);
        audio.finishTrackInfoRequest();
        audio.updateSeekBar();
        
        audio.trackInfoTitle = item.title;
        // Blanking these keeps values from an earlier item out of the dialog.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
