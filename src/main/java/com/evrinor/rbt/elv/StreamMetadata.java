package com.evrinor.rbt.elv;

/**
 * The status of a live stream as its server reports it.
 */
class StreamMetadata {
	/**
	 * Shared by every empty result, so callers must not change its fields.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata();

	/** Not 0 while the stream is online. */
	int streamStatus;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	/**
	 * Starts empty, so getSongTitle on the empty status is not null.
	 */
	String songTitle = "";

	/** The one shared instance that stands for no status. */
	static StreamMetadata empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
