package com.evrinor.rbt.elv;

import android.os.Environment;

/**
 * The cache settings. There is no settings screen, so they keep their defaults.
 */
final class CachePrefs {
	private static boolean keepSavedFiles = true;
	/**
	 * Nothing here changes either flag, so files are always kept and auto-download always off.
	 */
	private static boolean autoDownload = false;

	/** A downloaded file stays after it has been played. */
	static boolean keepSavedFiles() {
		return keepSavedFiles;
	}

	/** Queued tracks are downloaded without being asked. */
	static boolean isAutoDownloadEnabled() {
		return autoDownload;
	}

	static boolean isStorageAvailable() {
		// Read-only storage counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
