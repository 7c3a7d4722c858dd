package com.evrinor.rbt.elv;

/**
 * One remote track in the cache.
 */
class CacheItem {
	enum CacheStatus {
		/**
		 * Names are written to cache files; renaming one makes saved files unreadable.
		 */
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	/**
	 * Shared, with a null uri.
	 */
	private static final CacheItem EMPTY = new CacheItem(null);

	String uri;
	String path;
	/** The file is downloaded and kept. */
	boolean saved;
	CacheStatus status = CacheStatus.NONE;
	int progress;

	CacheItem(String uri) {
		this.uri = uri;
	}

	/** The one shared item that stands for no item. */
	static CacheItem empty() {
		return EMPTY;
	}
}
