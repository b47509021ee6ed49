package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

/**
 * The steps a playlist service goes through, as stored in its preferences and broadcast.
 */
public enum PlaylistState {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
