/*
 * Reads one asset's tags as a background task. doInBackground hands the descriptor's byte range to
 * a MediaMetadataRetriever and builds a TrackInfo with the inherited readTags. onPostExecute then
 * passes that result to the listener given at construction; the result is null on failure.
 */
package com.evrinor.rbt.elv;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track through its file descriptor, which it closes.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first descriptor is used, and its offset and length limit reading to this
			// asset's slice of the packaged file.
			retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// A RuntimeException from the retriever becomes a null result instead of ending the
			// task.
			return null;
		} finally {
			release(retriever);
			try {
				fds[0].close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
