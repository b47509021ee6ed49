/*
 * Reads the saved JSON map of one audio cache file on the service's worker thread. It registers
 * that map with AudioCacheService under the file name. It then reports a local broadcast whose
 * action ends in LOADED, FILE_NOT_FOUND or ERROR, carrying back FILENAME and the request's
 * MERGE_AND_DELETE flag (false when absent).
 */
package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map file of the cache file FILENAME and registers the map with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.";
	private static final String BROADCAST = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		String result;
		try {
			AudioCacheService.registerMap(fileName, AudioCacheMap.read(this, fileName));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", fileName);
		broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
