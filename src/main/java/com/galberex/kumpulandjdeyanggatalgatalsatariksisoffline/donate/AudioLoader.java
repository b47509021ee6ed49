package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Prepares a track for playing off the main thread and reports on the main thread. An "asset"
 * track plays from the app's assets; a "url" track from its file in the audio cache, and when it
 * has none its download is enqueued there with autoplay.
 */
final class AudioLoader {
	static final int ERROR_NOT_FOUND = -1;
	static final int ERROR_DOWNLOAD_STARTED = -2;
	static final int ERROR_NOT_PREPARED = -3;
	static final String EXTRA_AUTOPLAY_TRACK_ID = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.AUTOPLAY_TRACK_ID";

	interface LoadListener {
		void onLoaded(AudioResult result);
		void onError(String trackId, int errorCode);
	}

	private final Context context;
	private final AudioCacheService audioCache;

	AudioLoader(Context context, AudioCacheService audioCache) {
		this.context = context;
		this.audioCache = audioCache;
	}

	// The track's downloaded file, or null when the cache has none
	String cachedPath(AudioItem item) {
		if ((audioCache != null) && audioCache.isCached(item.trackId)) {
			String path = audioCache.getFilePath(item.trackId);
			if (new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	void load(final AudioItem item, final LoadListener listener) {
		final String path = cachedPath(item);
		if (AudioItem.TYPE_URL.equals(item.type) && (path == null)) {
			// The autoplay intent brings the player screen back to play the track once downloaded
			Intent intent = new Intent(context, AudioplayerActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
					.putExtra(EXTRA_AUTOPLAY_TRACK_ID, item.trackId);
			PendingIntent autoplay = PendingIntent.getActivity(context, item.trackId.hashCode(), intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			boolean started = (audioCache != null) && audioCache.enqueueDownload(item.trackId, false, true, autoplay);
			listener.onError(item.trackId, started ? ERROR_DOWNLOAD_STARTED : ERROR_NOT_FOUND);
			return;
		}
		new AsyncTask<Void, Void, Integer>() {
			private MediaPlayer player;

			@Override
			protected Integer doInBackground(Void... nothing) {
				player = new MediaPlayer();
				try {
					if (path != null) {
						player.setDataSource(path);
					} else {
						try (AssetFileDescriptor asset = context.getAssets().openFd(item.trackId)) {
							player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
						}
					}
					player.prepare();
					return 0;
				} catch (FileNotFoundException e) {
					return ERROR_NOT_FOUND;
				} catch (IOException | RuntimeException e) {
					return ERROR_NOT_PREPARED;
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (result == 0) {
					listener.onLoaded(new AudioResult(player));
				} else {
					player.release();
					listener.onError(item.trackId, result);
				}
			}
		}.execute();
	}
}
