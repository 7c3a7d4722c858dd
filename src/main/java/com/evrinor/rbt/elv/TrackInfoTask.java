package com.evrinor.rbt.elv;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background lookup of what a track is; its result comes back on the main thread.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
	/** The artist, album and year tags of the retriever's source. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		// extractMetadata returns null for a tag the source does not have.
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// release is declared to throw IOException. A failed release is ignored because the
			// tags have already been read.
			retriever.release();
		} catch (IOException ignored) {
		}
	}
}
