package com.evrinor.rbt.elv;

/**
 * Where a playlist manager stands; the names are stored and broadcast.
 */
enum PlaylistStatus {
	/**
	 * The names are stored, so renaming a constant breaks reading saved values.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
