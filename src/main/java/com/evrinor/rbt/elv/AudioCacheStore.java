/*
 * Lists the operations AudioCacheMap implements, so callers use the cache without the concrete
 * class; StatusListener receives a uri's status changes.
 */
package com.evrinor.rbt.elv;

/**
 * The downloaded-track cache: one item per remote uri, with its local path and status.
 */
interface AudioCacheStore {
	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.CacheStatus status);
	}

	boolean hasItem(String uri);

	boolean isDownloaded(String uri);

	String getCacheDirPath();

	String getItemFileName(String uri);

	String getItemPath(String uri);

	CacheItem.CacheStatus getItemStatus(String uri);

	CacheItem getItem(String uri);

	void setStatusListener(StatusListener listener);

	void setItemPath(String uri, String path);

	void setItemStatus(String uri, CacheItem.CacheStatus status);

	void setItemSaved(String uri, boolean saved);

	void setItemProgress(String uri, int progress);

	void updateItem(String uri, int progress, CacheItem.CacheStatus status);

	/**
	 * In AudioCacheMap this only computes the path; it records nothing, so setItemPath is still
	 * needed.
	 */
	String generatePath(String uri);
}
