/*
 * Runs each download request on the IntentService's single worker thread: onHandleIntent checks
 * for a cancel, skips an existing file unless OVERWRITE is set, then sends a GET to FROM_URI,
 * rejects non-2xx codes and listed MIME types, and streams the body into a ".part" file beside
 * TO_PATH before renaming it into place. Cancel requests do not wait in the queue: onStartCommand
 * records a cancel time per URI in cancelledUntil on the main thread, and the worker checks it
 * before starting, after each read and once the copy ends. Each outcome goes out through send as a
 * local broadcast whose action is BROADCAST plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR.
 */
package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP(S) GET, one request at a time, and reports through
 * local broadcasts. The file is written under a temporary name and renamed when complete.
 */
public class FileDownloader extends IntentService {
	/**
	 * Prefix of every extra key read from requests and written to broadcasts, as in EXTRA +
	 * "FROM_URI".
	 */
	private static final String EXTRA = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.";
	private static final String BROADCAST = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.FileDownloader.broadcast.";
	private static final String ACTION_CANCEL = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.FileDownloader.action.CANCEL";
	/**
	 * Minimum gap between PROGRESS broadcasts, so a fast stream reports about four times a second.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	/**
	 * The latest cancel time by URI; a download requested at or before it is cancelled. Written on
	 * the main thread by onStartCommand, read on the worker thread.
	 */
	private final Map<String, Long> cancelledUntil = new ConcurrentHashMap<String, Long>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, which is why a cancel
	 * can reach a download that is already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel acts at once, also on a download that is running or queued behind another
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (fromUri != null) {
				// Without a TIMESTAMP extra the cancel time is now, so a request stamped 1000 is
				// cancelled by a cancel sent at 1500, while one re-sent at 2000 still runs.
				cancelledUntil.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
			}
		}
		// The cancel intent is queued like any other and onHandleIntent drops it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		// A request without TIMESTAMP counts as 0, so any recorded cancel time of 0 or more for
		// its URI cancels it.
		long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
		if (isCancelled(fromUri, timestamp)) {
			broadcast("CANCELLED", intent);
			return;
		}
		File file = new File(toPath);
		// An existing target counts as downloaded and no connection is made.
		if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			broadcastDownloaded(intent);
			return;
		}
		// Writing to this file means TO_PATH never holds a partly received body.
		File partial = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int responseCode = connection.getResponseCode();
			// Only 2xx passes; for example a 404 sends ERROR with the message "HTTP 404".
			if ((responseCode < 200) || (responseCode > 299)) {
				broadcastError(intent, "HTTP " + responseCode);
				return;
			}
			// Normalized so "Audio/OGG; charset=x" matches "audio/ogg" in the list; a missing
			// Content-Type gives "".
			String mimeType = mimeType(connection.getContentType());
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if ((unacceptable != null) && unacceptable.contains(mimeType)) {
				broadcastError(intent, "Unacceptable MIME type " + mimeType);
				return;
			}
			// -1 when the server sends no length, and receivers then get TOTAL_BYTES of -1.
			long totalBytes = connection.getContentLengthLong();
			broadcast("DOWNLOADING", intent);
			// The mkdirs result is not checked; a missing directory shows up as an IOException
			// from FileOutputStream.
			file.getAbsoluteFile().getParentFile().mkdirs();
			long progressBytes = 0;
			long lastProgressTime = 0;
			// Both streams are closed by try-with-resources before the rename below.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
				byte[] buffer = new byte[16384];
				int read;
				while ((read = in.read(buffer)) >= 0) {
					// Checked after each read, so a cancel stops the copy within one 16384-byte
					// chunk, and that chunk is not written.
					if (isCancelled(fromUri, timestamp)) {
						break;
					}
					out.write(buffer, 0, read);
					progressBytes += read;
					long now = System.currentTimeMillis();
					// lastProgressTime starts at 0, so the first chunk always sends a PROGRESS
					// broadcast.
					if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
						lastProgressTime = now;
						send("PROGRESS", intent, new Intent().putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
								.putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
					}
				}
			}
			// Checked again because a break out of the loop looks the same as the end of the
			// stream.
			if (isCancelled(fromUri, timestamp)) {
				partial.delete();
				broadcast("CANCELLED", intent);
			} else if ((file.exists() && !file.delete()) || !partial.renameTo(file)) {
				partial.delete();
				broadcastError(intent, "Unable to write " + toPath);
			} else {
				broadcastDownloaded(intent);
			}
		} catch (IOException e) {
			partial.delete();
			broadcastError(intent, e.toString());
		} finally {
			// Also runs on the early returns for a bad HTTP code or MIME type.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private boolean isCancelled(String fromUri, long timestamp) {
		Long cancelTime = (fromUri != null) ? cancelledUntil.get(fromUri) : null;
		// A null URI is never cancelled.
		return (cancelTime != null) && (timestamp <= cancelTime);
	}

	// "audio/ogg; charset=..." gives "audio/ogg"
	private static String mimeType(String contentType) {
		if (contentType == null) {
			return "";
		}
		int semicolon = contentType.indexOf(';');
		return ((semicolon >= 0) ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.ROOT);
	}

	private void broadcastDownloaded(Intent request) {
		Intent intent = new Intent();
		// AUTOPLAY and its intent are passed through from the request so the receiver can decide
		// whether to start playback.
		intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable)request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
		send("DOWNLOADED", request, intent);
	}

	private void broadcastError(Intent request, String message) {
		send("ERROR", request, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void broadcast(String name, Intent request) {
		send(name, request, new Intent());
	}

	// Sends a broadcast with the request's URI, path and cache file name
	private void send(String name, Intent request, Intent intent) {
		intent.setAction(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		// LocalBroadcastManager delivers only to receivers registered in this app's process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
