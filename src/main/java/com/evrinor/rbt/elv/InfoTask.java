/*
 * Background task that points a MediaMetadataRetriever at one path or URL and builds a TrackInfo
 * with the inherited readTags. onPostExecute passes that result, null on failure, to the listener.
 */
package com.evrinor.rbt.elv;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track file, local or over http(s).
 */
class InfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	InfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Remote URLs go through the overload that takes a header map; the empty map adds no
			// headers.
			if (uris[0].startsWith("http://") || uris[0].startsWith("https://"))
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			else
				retriever.setDataSource(uris[0]);
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
