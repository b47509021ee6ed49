package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

/**
 * One audio cache entry: where its file is, whether the file is downloaded, and its download
 * status and progress.
 */
public class CacheItem {
	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	String path = "";
	boolean cached;
	CacheStatus status = CacheStatus.READY;
	int progress;

	// The entry of a URI the cache does not know
	static CacheItem empty() {
		return new CacheItem();
	}
}
