package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

/**
 * A party that hears about cache entries.
 */
public interface CacheListener {
	// Told when the status of the entry for a URI changes
	interface StatusListener {
		void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
	}
}
