package com.evrinor.rbt.elv;

/**
 * The tags of a track file; each may be null.
 */
class TrackInfo {
	/**
	 * Kept as the retriever returns them; none is parsed or trimmed.
	 */
	String artist;
	String album;
	String year;
}
