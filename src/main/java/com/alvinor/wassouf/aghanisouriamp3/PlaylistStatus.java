package com.alvinor.wassouf.aghanisouriamp3;

/**
 * Status of the playlist manager's work, kept in preferences by name.
 */
public enum PlaylistStatus {
	/**
	 * Saved by name, so a renamed constant no longer matches stored values.
	 */
	UNKNOWN,
	LOADING,
	CANCELLED_LOADING,
	ERROR_LOADING,
	EXPANDING,
	CANCELLED_EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	SAVING,
	STALE,
	FRESH,
	NOT_FOUND,
	ERROR_SAVING,
	SAVED
}
