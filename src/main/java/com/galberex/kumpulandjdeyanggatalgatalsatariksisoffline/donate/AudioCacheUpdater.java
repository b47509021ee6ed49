/*
 * Records one finished download in a cache file's map and saves it under a foreground
 * notification. The map registered with AudioCacheService is used when present, so memory and file
 * match. Otherwise the map file is read, or an empty map is made when there is none. The outcome
 * goes out as a local broadcast ending in SAVED or ERROR, always carrying KEY.
 */
package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stores a finished download into a cache file other than the current one: SET_DOWNLOADED marks
 * KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and writes that file. It is
 * started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.";
	private static final String BROADCAST = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCacheUpdater.broadcast.";
	private static final String ACTION_SET_DOWNLOADED = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCacheUpdater.action.SET_DOWNLOADED";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	// The notification of a cache file service started in the foreground
	static void showForeground(Service service) {
		// AudioCacheSaver and this service share the same notification id, so they show as one
		// notification on channel "audio_cache".
		service.startForeground(R.id.audio_cache_file_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setContentTitle(service.getString(R.string.app_name))
						.setSmallIcon(android.R.drawable.stat_sys_download_done)
						.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ((intent == null) || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		showForeground(this);
		String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		// The broadcast starts as ERROR and becomes SAVED only after write returns, so any
		// IOException from reading or writing leaves ERROR.
		Intent broadcast = new Intent(BROADCAST + "ERROR");
		try {
			AudioCacheMap map = AudioCacheService.getMap(fileName);
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, fileName);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			map.setItemPath(key, path);
			map.setItemFlag(key, true);
			// Path and flag are set before the status, so a listener on a registered map sees a
			// complete entry when DOWNLOADED arrives.
			map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			map.write(this, fileName);
			broadcast.setAction(BROADCAST + "SAVED");
			broadcast.putExtra(EXTRA + "PATH", path);
			// The autoplay extras are passed on only after a successful save.
			broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable)intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}
}
