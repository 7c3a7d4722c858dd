package com.evrinor.rbt.elv;

final class Audio288129ItemListener implements PlaylistListener.ItemListener {
    final Audio288129 audio;
    final AudioItem item;

    Audio288129ItemListener(Audio288129 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackResult(StreamMetadata result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onTrackError(String html, int state) {
        // Only states -3 and -1 keep the html in lastBadHtml. All other states are ignored.
        switch (state) {
        case -3:
        case -1:
            audio.lastBadHtml = html;
            break;
        }
    }
}
