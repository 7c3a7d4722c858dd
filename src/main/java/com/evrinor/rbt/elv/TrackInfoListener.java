package com.evrinor.rbt.elv;

/**
 * Receives a track's tags, or null when they could not be read.
 */
interface TrackInfoListener {
	/**
	 * Called on the main thread, from the task's onPostExecute.
	 */
	void onTrackInfo(TrackInfo info);
}
