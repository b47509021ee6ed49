/*
 * Keeps per-URI cache entries (path, downloaded flag, status, progress) in an access-ordered
 * LinkedHashMap that evicts the least recently used entry past a fixed capacity and passes its
 * file to a FileDeleteTask. Methods touching a shared map take its lock, since even a get reorders
 * an access-ordered map. Status changes reach statusListener outside that lock. read and write
 * move the whole map to and from a JSON array in a private app file, keeping its order.
 */
package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache entries by URI, least recently used first. Past its capacity the least
 * recently used entry is dropped and its downloaded file deleted. A map is kept as JSON in a file
 * of the app's files dir, named after the cache file.
 */
public class AudioCacheMap {
	public interface DeleteCallback {
		void onDeleteResult(String fromUri, String path, boolean deleted);
	}

	// Stands for "no map"
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	CacheListener.StatusListener statusListener;
	DeleteCallback deleteListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
		deleteListener = deleteCallback;
		// Access order (third argument true) moves an entry to the end on each get or put, so the
		// eldest is the least recently used; removeEldestEntry runs after every put. With capacity
		// 3, adding a fourth URI drops the one touched longest ago.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= capacity) {
					return false;
				}
				deleteFile(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	private void deleteFile(final String fromUri, CacheItem item) {
		final String path = item.path;
		// Only downloaded entries with a non-empty path have a file to remove; other entries are
		// dropped without a callback.
		if (item.cached && (path.length() > 0)) {
			new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
				@Override
				public void onDeleteResult(boolean deleted) {
					// Reading the listener once into a local means a change of deleteListener
					// after the null check cannot cause a call on null.
					DeleteCallback listener = deleteListener;
					if (listener != null) {
						listener.onDeleteResult(fromUri, path, deleted);
					}
				}
			}).execute(path);
		}
	}

	// The entry of a URI, made when missing
	private CacheItem item(String fromUri) {
		// Unlike getItem, this stores a fresh entry, so a setter on an unknown URI grows the map
		// and may evict another entry.
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(fromUri, item);
		}
		return item;
	}

	public synchronized boolean isLoaded(String fromUri) {
		return items.containsKey(fromUri);
	}

	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// The empty item for a missing URI is not stored, so reads never add entries.
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized boolean isCached(String fromUri) {
		return getItem(fromUri).cached;
	}

	public synchronized String getFilePath(String fromUri) {
		return getItem(fromUri).path;
	}

	public synchronized String getFileName(String fromUri) {
		return new File(getFilePath(fromUri)).getName();
	}

	public synchronized CacheItem.CacheStatus getItemStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	public void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
		synchronized (this) {
			CacheItem item = item(fromUri);
			if (item.status == status) {
				return;
			}
			item.status = status;
		}
		// The listener runs after the lock is released, so it can call back into this map.
		CacheListener.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(fromUri, status);
		}
	}

	public synchronized void setItemFlag(String fromUri, boolean cached) {
		item(fromUri).cached = cached;
	}

	public synchronized void setItemPath(String fromUri, String path) {
		item(fromUri).path = path;
	}

	public synchronized void setItemProgress(String fromUri, int progress) {
		item(fromUri).progress = progress;
	}

	public void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
		// The two steps lock separately; progress is stored even when the status is unchanged and
		// no listener call follows.
		setItemProgress(fromUri, progress);
		setItemStatus(fromUri, status);
	}

	// Takes in the other map's entries, except where this one has a downloaded file the other lacks
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> others;
		// The other map is copied under its lock and merged under this one, so the two locks are
		// never held together.
		synchronized (other) {
			others = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				// A downloaded entry here survives an undownloaded one from the other map; in
				// every other case the other's CacheItem object itself is put, so both maps share
				// it.
				if ((mine == null) || !mine.cached || entry.getValue().cached) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	// Where downloads go: the public Music directory (WRITE_EXTERNAL_STORAGE)
	public String getCacheDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getAbsolutePath();
	}

	// A file in the cache directory named after the URI's last segment that no other entry uses
	public synchronized String createDownloadPath(String fromUri) {
		String name = Uri.parse(fromUri).getLastPathSegment();
		if ((name == null) || (name.length() == 0)) {
			name = "download";
		}
		int dot = name.lastIndexOf('.');
		String base = (dot > 0) ? name.substring(0, dot) : name;
		String extension = (dot > 0) ? name.substring(dot) : "";
		String path = new File(getCacheDirectory(), name).getAbsolutePath();
		// Example: when another URI holds ".../song.mp3", the loop tries song-1.mp3, song-2.mp3
		// and so on. For ".mp3", dot is 0, so the whole name is the base.
		for (int i = 1; isPathUsed(path, fromUri); i++) {
			path = new File(getCacheDirectory(), base + "-" + i + extension).getAbsolutePath();
		}
		return path;
	}

	private boolean isPathUsed(String path, String fromUri) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			// The entry of the same URI is skipped, so a URI asking again can get its own path
			// back.
			if (path.equals(entry.getValue().path) && !entry.getKey().equals(fromUri)) {
				return true;
			}
		}
		return false;
	}

	// Reads the map file of a cache file; FileNotFoundException when there is none
	static AudioCacheMap read(Context context, String fileName) throws IOException {
		File file = context.getFileStreamPath(fileName);
		// A missing file has length 0 here, and FileInputStream then throws FileNotFoundException.
		byte[] bytes = new byte[(int)file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(bytes);
		}
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try {
			JSONArray entries = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				// Entries go in in file order, which write saves least recently used first, so
				// that order is restored; entries past capacity are evicted as they load.
				CacheItem item = map.item(entry.getString("uri"));
				item.path = entry.getString("path");
				item.cached = entry.getBoolean("cached");
				item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
				item.progress = entry.getInt("progress");
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}

	// Writes this map into the map file of a cache file
	synchronized void write(Context context, String fileName) throws IOException {
		JSONArray entries = new JSONArray();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				entries.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path)
						.put("cached", item.cached).put("status", item.status.name()).put("progress", item.progress));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
}
