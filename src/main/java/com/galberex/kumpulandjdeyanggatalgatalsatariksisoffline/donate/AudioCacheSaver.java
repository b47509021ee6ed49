/*
 * Writes the map registered with AudioCacheService for the requested cache file into its map file
 * while a foreground notification shows. It then reports SAVED or ERROR through a local broadcast
 * carrying FILENAME back.
 */
package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the registered map of the cache file FILENAME into its map file. It is started in the
 * foreground.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.";
	private static final String BROADCAST = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioCacheUpdater.showForeground(this);
		String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap map = AudioCacheService.getMap(fileName);
		// The result stays ERROR both when no map is registered under the name and when writing
		// throws; only a finished write gives SAVED.
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(this, fileName);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		// Leaves the foreground state and removes its notification once the broadcast is out.
		stopForeground(true);
	}
}
