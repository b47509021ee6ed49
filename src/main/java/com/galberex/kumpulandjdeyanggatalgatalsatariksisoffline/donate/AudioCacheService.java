package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// AudioCacheService is responsible for downloading files into cache
// and saving cache into file
public class AudioCacheService extends Service
	implements CacheListener {
	// Default cache size (entries)
	static int defaultCacheSize() { return 1024; }
	
	/**
	 * Empty means no cache file is selected. Downloads are tagged with this name, and broadcasts
	 * are matched against it.
	 */
	private String currentFileName = ""; // Currently active file name
	// Keeps individual maps in static variable
	private static Map<String, AudioCacheMap> cacheMaps;
	// Map delete callback
	private AudioCacheMap.DeleteCallback mapDeleteListener = new AudioCacheMap.DeleteCallback() {
		// A failed delete is reported as an ERROR broadcast that includes the path in its message.
		@Override
		public final void onDeleteResult(String fromUri, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(fromUri, path);
			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Field initializer, with capacity 1024 from defaultCacheSize. onCreate replaces it only when
	 * it is null or AudioCacheMap.EMPTY.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener); // Current cache map
	// Status change listener
	private CacheListener.StatusListener mapStatusListener = new CacheListener.StatusListener() {
		// Every status change stamps lastChangeTime. That stamp is what lets saveIfChanged and
		// ONLY_IF_CHANGED decide that a save is due.
		@Override
		public final void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
			// Store time stamp of last change
			lastChangeTime = System.currentTimeMillis();
			// Send broadcast into UI
			broadcastStatusChange(fileName, status);
			// Send event into activity (if not null)
			if (statusListener != null) {
				statusListener.onStatusChanged(fileName, status);
			}
		}
	};
	LocalBroadcastManager broadcastManager; // Local broadcast manager
	private NotificationManager notificationManager; // Notification manager for download notification
	private NotificationCompat.Builder notificationBuilder; // Download notification builder
	private Set<String> pendingDownloads; // Set of currently pending download URIs
	/**
	 * Raised by showForeground and lowered by decrementActive, which clamps it at zero.
	 */
	private int activeDownloads; // Number of active downloads
	/**
	 * Empty when no save is running. Set by startSaving and cleared by every terminal broadcast
	 * the saver receiver accepts.
	 */
	private String savingFileName; // Name of a file currently being saved into file
	private String loadingFileName; // Name of a file currently being loaded from file
	private String queuedFileName = ""; // Queued, to be loaded next
	private long lastSaveTime; // Time stamp of latest save
	private long savingStartTime; // Time stamp of the start of the save in progress
	private long lastChangeTime; // Time stamp of latest change in map
	private CacheListener.StatusListener statusListener; // Listener for events
	private AudioCacheLoaderReceiver loaderReceiver; // Receive loaded notification
	private AudioCacheSaverReceiver saverReceiver; // Receives saved notification
	private AudioCacheUpdaterReceiver updaterReceiver; // Receiver saved notification from
	                                                   // AudioCacheUpdater service
	private FileDownloaderReceiver downloaderReceiver; // Broadcast receiver for FileDownloader service
	
	/**
	 * Each bind gets a new ServiceBinder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Return a binder for this service
		return new ServiceBinder<>(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Get broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkChecker.init(this);
		// Get notification manager
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Create channel if Oreo.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create a notification channel for Oreo and above.
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
			                                           getString(R.string.audio_manager_notification_channel),
			                                           NotificationManager.IMPORTANCE_LOW);
			// "audio_cache" is the channel id getNotificationBuilder uses. Low importance, with
			// lights, vibration and badge off, keeps progress updates quiet.
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// Create initial map if empty
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
		}
		// Attaching the listener here routes status changes to lastChangeTime, the STATUS_CHANGE
		// broadcast and statusListener.
		cacheMap.statusListener = mapStatusListener;
		// Start listening FileDownloader broadcasts
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		// Start listening cache saver broadcasts
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Empty, not null, is the idle value that startSaving compares against.
				savingFileName = "";
			}
		}
		// Start listening to cache loader brodcasts
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				// Empty is the idle value; loadFile refuses to start a second load of the same
				// name.
				loadingFileName = "";
			}
		}
		// Start listening cache updater broadcasts
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Release listeners
		if (downloaderReceiver != null) {
			// Receivers are unregistered first so no late broadcast touches cacheMap after it is
			// cleared below. As a result, the SAVED broadcast for the save started by
			// saveIfChanged is not handled by this instance, and lastSaveTime is not updated for
			// it.
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
        // Save cache map if appropriate
		saveIfChanged();
		// Release listeners and current cache map
		if (cacheMap != null) {
			// Listeners are detached because the map may stay reachable through the static
			// registry after this instance is gone.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		// Pass destroy to superclass
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
        // Pass low memory to super class
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String intentAction = intent.getAction();
		// Start
		if (intentAction.equals("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCache.action.START")) {
		}
		// Save cache, optionally only if cache has
		// changed after previous save
		else if (intentAction.equals("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCache.action.SAVE_CACHE")) {
			// Get file name from intent
			String fileName = intent.getStringExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FILENAME");
			// If no file name was provided and we have
			// current file name set, use that
			if (((fileName == null) || (fileName.length() == 0)) &&
				(currentFileName != null) && (currentFileName.length() > 0)) {
				// If both the extra and currentFileName are empty, fileName stays empty and no
				// save is started.
				fileName = currentFileName;
			}
			// Check 'only if changed' -flag
			boolean onlyIfChanged = intent.getBooleanExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED, the save is skipped unless a status change happened after the
			// last accepted SAVED broadcast.
			if ((!onlyIfChanged) || (hasUnsavedChanges())) {
				saveCache(fileName);
			}
		}
		// Load cache from file
		else if (intentAction.equals("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCache.action.LOAD_CACHE")) {
			// Get file name from intent
			String fileName = intent.getStringExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FILENAME");
			// If no file name was provided and we have
			// current file name set, use that
			if (((fileName == null) || (fileName.length() == 0)) &&
				(currentFileName != null) && (currentFileName.length() > 0)) {
				fileName = currentFileName;
			}
			// loadFile ignores empty names and a name already loading.
			loadFile(fileName);
		}
		// Set item in cache parameters AND STATUS
		else if (intentAction.equals("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCache.action.SET_ITEM")) {
		}
		// Handle download request
		else if (intentAction.equals("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.AUTOPLAY_INTENT");
			enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
		}
		// Delete downloaded file by URI
		else if (intentAction.equals("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FROM_URI");
			deleteItem(fromUri);
		}
		// START_NOT_STICKY: if the system kills the service, it is not restarted with a null
		// intent, so getAction above always sees a delivered intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		// Pass task removed to super class
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind for later binds instead of onBind.
		return true;
	}
	
	// Set name of currently active set
	private void setCurrentFile(String fileName, boolean mergeWithExisting) {
		// Get statically defined map by name
		AudioCacheMap registeredMap = getMap(fileName);
		// No previous static version, create new
		if (registeredMap == null) {
			// With no registered map, a fresh empty map becomes current and is registered before
			// loading starts. mergeWithExisting has no effect on this path: the previous map is
			// replaced, not merged.
			cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
			cacheMap.statusListener = mapStatusListener;
			registerMap(fileName, cacheMap);
			
			// Load file
			loadFile(fileName);
		}
		// We have static AudioCacheMap
		else {
			// Set delete and status listeners for the static map
			registeredMap.deleteListener = mapDeleteListener;
			// Listeners are reattached because a registered map may still carry the nulls set by
			// onDestroy, or the listeners of an earlier service instance.
			registeredMap.statusListener = mapStatusListener;
			// Should merge with current map
			if ((mergeWithExisting) && (cacheMap != null) &&
			    (registeredMap != cacheMap)) {
				// The current map's entries flow into the registered map, which then becomes
				// current.
				registeredMap.mergeFrom(cacheMap);
			}
			cacheMap = registeredMap;
		}
		// Store new file name
		currentFileName = fileName;
	}
	
	// Merges file into current AudioCacheMap and deletes file
	private boolean mergeAndDelete(String fileName) {
		// Runs only for a non-empty name that differs from currentFileName and has a map in the
		// static registry. The current map's entries are merged into that map, which then becomes
		// current and is registered under currentFileName. The source file is deleted in the
		// background and its registry entry is removed. Returns false, changing nothing, in every
		// other case.
		AudioCacheMap registeredMap;
		// Not yet merged
		if ((fileName != null) && (fileName.length() > 0) &&
		    (!fileName.equals(currentFileName)) &&
		    ((registeredMap = getMap(fileName)) != null)) {
			// Set listeners
			if (registeredMap != null) {
				registeredMap.deleteListener = mapDeleteListener;
				registeredMap.statusListener = mapStatusListener;
				// Should merge with current map
				if ((registeredMap != cacheMap) && (cacheMap != null)) {
					registeredMap.mergeFrom(cacheMap);
				}
				cacheMap = registeredMap;
				// Registered under currentFileName, not fileName, because the merged map now
				// belongs to the current file. registerMap ignores an empty name.
				registerMap(currentFileName, cacheMap);
			}

			// Get file to be deleted
			File file = getFileStreamPath(fileName);
			// Get absolute path
			String path = file.getAbsolutePath();
			// File exists and can/should be deleted.
			if (file.exists()) {
				// Callback for the task, result is ignored
				FileDeleteTask.FileDeleteCallback fileDeleteCallback = new FileDeleteTask.FileDeleteCallback() {
					@Override
					public final void onDeleteResult(boolean deleted) {
					}
				};
				// Create and execute delete task
				FileDeleteTask fileDeleteTask = new FileDeleteTask(fileDeleteCallback);
				fileDeleteTask.execute(path);
			}
			// Mark file as not found
			markNotFound(this, fileName);
			// Remove from static maps
			registerMap(fileName, null);
			return true;
		}
		return false;
	}
	
	// Save cache into file
	private void saveCache(String fileName) {
		// Create saver intent service
		startSaving(fileName, cacheMap);
	}
	
	// Load cache from file
	public final void loadAndMerge(String fileName) {
		// Sanity check file name length
		if ((fileName.length() > 0) &&
			(!isNotFound(fileName)) &&
			(!fileName.equals(currentFileName))) {
			// Create loader intent service
			Intent intent = new Intent(this, AudioCacheLoader.class);
			// Store file name and mode
			intent.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FILENAME", fileName);
			// fileName must not be null. MERGE_AND_DELETE makes the loader receiver pass the
			// result to mergeAndDelete instead of setCurrentFile. Names already marked not found,
			// or equal to currentFileName, start no loader.
			intent.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.MERGE_AND_DELETE", true);
			// Start service
			startService(intent);
		}
	}
	
	// Set current file, saving the current map under its file name first
	public final void selectFile(String fileName) {
		// Sanity check file name
		if (fileName.length() > 0) {
			// fileName must not be null; length() is called on it. The outgoing map is registered
			// and saved under its old name before setCurrentFile swaps it out, so getMap can still
			// find it. With no current name it has nowhere to be saved, so it is merged into the
			// new file instead.
			if (cacheMap != null) {
				// Same file.
				if (fileName.equals(currentFileName)) {
					return;
				}
				// No current file name: merge current map into the new file
				if ((currentFileName == null) || (currentFileName.length() <= 0)) {
					setCurrentFile(fileName, true);
					return;
				}
				// Register and save current map under current file name
				registerMap(currentFileName, cacheMap);
				saveCache(currentFileName);
			}
			// No current map or current file was saved
			setCurrentFile(fileName, false);
		}
	}
	
	// Request download, returns 'true' if item is cached and ready,
	// otherwise 'false' - check result from status change
	public final boolean requestDownload(String fromUri) {
		return enqueueDownload(fromUri, false, false, null);
	}
	
	// Enqueues file download
	public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// What to return
		boolean result = false;
		// Could it already be pending, though?
		if (isPending(fromUri)) {
			// Consider this "true" and return
			return true;
		}
		// Notification set into foreground once a download starts
		Notification notification = getNotificationBuilder()
		                                .setContentText("")
		                              .build();
		// Returns true when the URI is already pending, when it is cached and its file exists, or
		// when a download was started. Returns false when offline, when the URI is null or empty,
		// or when there is no map. startForeground always uses the same id, so all downloads share
		// one notification.
		// There's cache map and string is longer than 0 characters
		if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
			// Check 'is this file already in cache' (silently set to ready, broadcast event)
			if (!overwrite && cacheMap.isCached(fromUri)) {
				// The map entry can outlive its file on disk. If the file is gone, the item is
				// downloaded again instead of being reported as cached.
				String path = cacheMap.getFilePath(fromUri);
				// Sanity check: does file actually exist in file system?
				if ((new File(path)).exists()) {
					// Silently set status as ready
					cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
					// What file it was (matched)
					broadcastAlreadyInCache(fromUri, path);
					// Return "true" (already cached)
					return true;
				}
			}
			// Check network is available
			if (NetworkChecker.isConnected()) {
				// Add to queue and set appropriate status
				// (broadcast status change directly into UI)
				cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.QUEUED);
				// Set plausible path
				File cacheDirectory = new File(cacheMap.getCacheDirectory());
				// Make sure cache directory exists
				cacheDirectory.mkdirs();
				// Generate path within cache directory
				String path = cacheMap.createDownloadPath(fromUri);
				// Set path for item (this is the actual destination path)
				cacheMap.setItemPath(fromUri, path);
				// The destination is stored in the map first, so TO_PATH below is read back from
				// the map. AUDIO_CACHE_FILENAME records which file was current when the request
				// was made.
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.TO_PATH", cacheMap.getFilePath(fromUri));
				// Accept header: any audio type
				downloadIntent.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.ACCEPT_HEADER", "audio/*");
				// Autoplay
				downloadIntent.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.AUTOPLAY", autoplay);
				// Audio cache file name
				downloadIntent.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.AUDIO_CACHE_FILENAME", currentFileName);
				downloadIntent.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloadIntent.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// We have already checked that the file doesn't exist
				// in there, though...
				downloadIntent.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.OVERWRITE", false);
				// List of unacceptable MIME types
				ArrayList<String> mimeTypes = new ArrayList<String>();
				// A text/html response, such as an error page served instead of audio, is listed
				// as unacceptable to the downloader.
				mimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				// Set notification into foreground and start downloader service
				showForeground(notification);
				startService(downloadIntent);
				// Add item to pending downloads
				addPending(fromUri);
				// Download request was issued succesfully
				result = true;
			}
		}
		// 'false' if offline or something else went wrong
		return result;
	}

	// Returns cache directory
	public final String getCacheDirectory() {
		// Has cache map?
		return (cacheMap != null) ?
			cacheMap.getCacheDirectory() : "";
	}
	
	// Broadcast events
	final void broadcastDeleted(String fromUri, String toPath) {
		// Create intent for local broadcast message
		Intent intent = new Intent();
		intent.setAction("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add URI and path
		intent.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FROM_URI", fromUri);
		intent.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.TO_PATH", toPath);
		// Send broadcast
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * FILE is set to an empty string, so receivers get no file name with this error.
	 */
	final void broadcastError() {
		// Create intent for local broadcast message
		Intent intent = new Intent();
		intent.setAction("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Optional file name
		intent.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FILE", "");
		// Send broadcast
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastErrorMessage(String fromUri, String errorMessage) {
		// Create intent for local broadcast message
		Intent intent = new Intent();
		intent.setAction("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Error message
		intent.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.ERROR_MESSAGE", errorMessage);
		// Optional file name
		intent.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FILE", fromUri);
		// Send broadcast
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(String fromUri, String toPath) {
		// Create intent for local broadcast message
		Intent intent = new Intent();
		intent.setAction("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add URI and path
		intent.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FROM_URI", fromUri);
		intent.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.TO_PATH", toPath);
		// Send broadcast
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		// Create intent for local broadcast message
		Intent intent = new Intent();
		intent.setAction("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add URI and path
		intent.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FROM_URI", fromUri);
		intent.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.TO_PATH", toPath);
		// Send broadcast
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String fileName) {
		// Create intent for local broadcast message
		Intent intent = new Intent();
		intent.setAction("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add file name
		intent.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FILENAME", fileName);
		// Send broadcast
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String fileName) {
		// Create intent for local broadcast message
		Intent intent = new Intent();
		intent.setAction("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add file name
		intent.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FILENAME", fileName);
		// Send broadcast
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastStatusChange(String fromUri, CacheItem.CacheStatus status) {
		// Create intent for local broadcast message
		Intent intent = new Intent();
		intent.setAction("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add URI and status
		intent.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.STATUS", status.name());
		intent.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FILE", fromUri);
		// Send broadcast
		broadcastManager.sendBroadcast(intent);
	}
	
	// Start saving in background into specified
	// file in audio cache
	private void startSaving(String fileName, AudioCacheMap cacheMap) {
		// Something to save
		if ((fileName != null) && (fileName.length() > 0) &&
			(cacheMap != null) &&
			// and we are not already saving current
			(!fileName.equals(savingFileName))) {
			// Create saver intent service
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// Make sure we register the map for audio cache service
			registerMap(fileName, cacheMap);
			// Store file name
			intent.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FILENAME", fileName);
			// Update persistent store of file name
			savingFileName = fileName;
			savingStartTime = System.currentTimeMillis();
			// Start service (in foreground on Oreo and above)
			ContextCompat.startForegroundService(this, intent);
		}
	}
	
	public final CacheItem getItem(String fromUri) {
		return (cacheMap != null) ?
				cacheMap.getItem(fromUri) :
				CacheItem.empty();
	}
	
	public final boolean isLoaded(String fileName) {
		// Search from cache map
		return (cacheMap != null) &&
		                 (cacheMap.isLoaded(fileName));
	}
	
	// Sets item status
	public final void setItemStatus(String fileName, CacheItem.CacheStatus status) {
		if (cacheMap != null) {
			cacheMap.setItemStatus(fileName, status);
		}
	}
	
	// Sets item flag
	public final void setItemFlag(String fileName, boolean flag) {
		if (cacheMap != null) {
			cacheMap.setItemFlag(fileName, flag);
		}
	}
	
	// Set item progress
	public final void setItemProgress(String fileName, int progress) {
		if (cacheMap != null) {
			cacheMap.setItemProgress(fileName, progress);
		}
	}
	
	// Set item progress and status
	public final void setItemProgressStatus(String fileName, int progress, CacheItem.CacheStatus status) {
		if (cacheMap != null) {
			cacheMap.setItemProgressStatus(fileName, progress, status);
		}
	}
	
	// Returns true if file is cached
	public final boolean isCached(String fileName) {
		// Search from cache map
		return (cacheMap != null) &&
		                 (cacheMap.isCached(fileName));
	}

	// Returns storage path
	public final String getFilePath(String fileName) {
		return (cacheMap != null) ?
		                 cacheMap.getFilePath(fileName) :
		                 "";
	}
	
	// Get file name
	public final String getFileName(String fileName) {
		return (cacheMap != null) ?
			cacheMap.getFileName(fileName) :
			"";
	}

	// Cancels a queued or running download
	public final void cancelDownload(String fromUri) {
		// Only QUEUED or DOWNLOADING items are cancelled. The outcome arrives later as a
		// FileDownloader CANCELLED broadcast, which clears pending state and the active count.
		if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
			CacheItem.CacheStatus status = cacheMap.getItemStatus(fromUri);
			if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
				Intent intent = new Intent("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.FileDownloader.action.CANCEL",
						null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FROM_URI", fromUri);
				intent.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	// Deletes file by URI
	public final boolean deleteItem(String fromUri) {
		// Deleted
		boolean result = false;
		// Sanity check our arguments
		if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
			// We need network to be connected!
			if (NetworkChecker.isConnected()) {
				// Check item is in cache
				if (cacheMap.isCached(fromUri)) {
					// Get path from file map
					String path = cacheMap.getFilePath(fromUri);
					// Runs only while the network is connected and only for an item flagged as
					// cached. The method returns true for such an item even when its path is empty
					// and nothing is done. The actual delete result arrives later through the
					// callback.
					if ((path != null) && (path.length() > 0)) {
			        	// Check path actually exists
			        	File file = new File(path);
			        	if (file.exists()) {
			        		// Create callback to add into task
			        		FileDeleteTask.FileDeleteCallback fileDeleteCallback = new FileDeleteTask.FileDeleteCallback() {
			        			// Runs after the background delete finishes, using the fromUri and
			        			// path captured from this call.
			        			@Override
			        			public final void onDeleteResult(boolean deleted) {
			        				// Deleted succesfully
			        				if (deleted) {
			        					// Set cached to be false and status to be "ready"
			        					cacheMap.setItemFlag(fromUri, false);
			        					cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
			        					broadcastDeleted(fromUri, path);
			        				}
			        				// Not deleted - report error
			        				else {
			        					broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
			        				}
			        			}
			        		};
			        		// Create and execute delete task
			        		FileDeleteTask fileDeleteTask = new FileDeleteTask(fileDeleteCallback);
			        		fileDeleteTask.execute(path);
			        	}
			        	// Otherwise file didn't exist in file system at all so
			        	// directly set cached flag to false and status to READY.
			        	else {
			        		// With no file on disk, the entry is reset immediately and no DELETED
			        		// broadcast is sent.
			        		cacheMap.setItemFlag(fromUri, false);
			        		cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
			        	}
					}
					// Item was handled
					result = true;
				}
			}
		}
		return result;
	}
	
	// Show foreground notification
	private void showForeground(Notification notification) {
		// Increment active downloads
		activeDownloads++;
		// Show notification
		startForeground(R.id.audio_download_notification, notification);
	}

	// Add pending download
	private void addPending(String fromUri) {
		// Create new set if one doesn't exist
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		// Add entry
		pendingDownloads.add(fromUri);
	}

	// Remove pending download
	private void removePending(String fromUri) {
		// The set is dropped once it is empty, so isPending answers false without a lookup.
		// addPending recreates it when needed.
		if (pendingDownloads != null) {
			// Remove from set
			pendingDownloads.remove(fromUri);
			// Set null when last remove
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	// Returns true if file is pending download
	final boolean isPending(String fromUri) {
		// A null URI is never pending.
		return ((pendingDownloads != null) &&
		        (fromUri != null) &&
		        (pendingDownloads.contains(fromUri)));
	}
	
	// Decrement active downloads
	private void decrementActive() {
		// Decrement active download count
		activeDownloads--;
		// Should remove foreground
		if (activeDownloads <= 0) {
			// Reset to zero
			activeDownloads = 0;
			// Save if not yet done
			saveIfChanged();
			// Remove notification from foreground
			stopForeground(true);
		}
	}

	// Gets notification builder, also creates if required
	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused for every update. setOnlyAlertOnce keeps later progress updates
		// silent.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				                                            .setContentTitle(getString(R.string.status_downloading))
			                                                .setCategory(NotificationCompat.CATEGORY_SERVICE)
		                                                    .setSmallIcon(android.R.drawable.stat_sys_download)
		                                                    .setTicker("")
		                                                    .setOnlyAlertOnce(true)
		                                                    .setOngoing(true)
		                                                    .setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	// Gets base name from full path
	private static String baseName(String path) {
		// Returns the part after the last '/'. The backslash is used only when there is no '/'.
		// Examples: "/a/b.mp3" gives "b.mp3", "C:\x\y.mp3" gives "y.mp3", "b.mp3" is returned
		// unchanged (index -1+1 = 0), "dir/" gives "", and null gives "".
		int startIndex;
		if (path == null) {
			path = "";
		}
		else {
			// Position after slashes - if any
			if ((startIndex = path.lastIndexOf('/')) < 0) {
				startIndex = path.lastIndexOf('\\');
			}
			// Position for substring
			if (++startIndex > 0) {
				path = path.substring(startIndex);
			}
		}
		return path;
	}

	// Returns true if the map has changed after the latest save
	private boolean hasUnsavedChanges() {
		// Both stamps come from System.currentTimeMillis. Equal stamps count as saved, so before
		// any change (both 0) nothing is due.
		return (lastChangeTime > lastSaveTime);
	}
	
	// Mark file as not found
	private static void markNotFound(Context context, String fileName) {
		// File name was given?
		if ((fileName != null) && (fileName.length() > 0)) {
			// Static and given a Context so the loader receiver can call it with
			// AudioCacheService.this. The key is "notfound_" plus the name, e.g. "notfound_songs"
			// for "songs". apply() writes asynchronously. Null or empty names are ignored.
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				// Insert or update
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}
	
	// Check file has been marked as not found
	private boolean isNotFound(String fileName) {
		// Reads the key markNotFound writes; returns false for a null or empty name.
		boolean result = false;
		// File name was given?
		if ((fileName != null) && (fileName.length() > 0)) {
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			result = ((prefs != null) &&
				      (prefs.getBoolean("notfound_" + fileName, false)));
		}
		return result;
	}

	/**
	 * Saves under currentFileName. No save starts when that name is empty or when the same name is
	 * already being saved.
	 */
	private void saveIfChanged() {
		// Check if cache has unsaved changes
		if (hasUnsavedChanges()) {
			// Save current
			long timeNow = System.currentTimeMillis();
			startSaving(currentFileName, cacheMap);
		}
	}
	
	// Handles audio cache saver broadcasts
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts for any name other than savingFileName are ignored. SAVED, CANCELLED and
		 * ERROR all clear savingFileName, which allows the next save of that name, and then start
		 * any queued load. Only SAVED moves lastSaveTime.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Which action
			String action = intent.getAction();
			// Save complete
			if ("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// Get name of saved file and sanity check
				String fileName = intent.getStringExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FILENAME");
				// Should be the same as "saving in progress", sanity check
				if ((fileName != null) && (fileName.equals(savingFileName))) {
					// Set time to the start of the save, so changes made while it ran stay unsaved
					lastSaveTime = savingStartTime;
					// Send broadcast to UI service
					Intent saved = new Intent();
					saved.setAction("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(saved);
					// Consider this file saved
					savingFileName = "";
					// Should load?
					if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			// Saving cancelled
			else if ("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// Get file name
				String fileName = intent.getStringExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FILENAME");
				// Did we get the file name and is it the same as currently saving file
				if ((fileName != null) && (fileName.equals(savingFileName))) {
					broadcastCancelled(fileName);
					// Consider saving ended
					savingFileName = "";
					// Should load?
					if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// Get file name
				String fileName = intent.getStringExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FILENAME");
				// Did we get the file name and is it the same as currently saving file
				if ((fileName != null) && (fileName.equals(savingFileName))) {
					broadcastError();
					// Consider saving ended
					savingFileName = "";
					// Should load?
					if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	// Handles audio cache updater events
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * The URI arrives under KEY, as sendSetDownloaded sets it. The active count is decremented
		 * only for URIs pending in this instance.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Which action
			String action = intent.getAction();
			// Set downloaded
			if ("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// Get URI and sanity check
				String fromUri = intent.getStringExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.KEY");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// Get path
					String toPath = intent.getStringExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.PATH");
					// Should autoplay
					if (intent.getBooleanExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
							    // CanceledException means the PendingIntent was cancelled by its
							    // creator; autoplay is then skipped.
							    autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException cex) {
								// Do nothing
							}
						}
					}
					// Was this download pending here
					if (isPending(fromUri)) {
						removePending(fromUri);
						// Send event out
						broadcastDownloaded(fromUri, toPath);
						// decrementActive clamps the count at zero. When the count reaches zero,
						// it saves unsaved changes and removes the foreground notification.
						decrementActive();
					}
					// Otherwise just send the event out with no decrement
					else {
						broadcastDownloaded(fromUri, toPath);
					}
				}
			}
			// Cancelled
			else if ("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Get URI and sanity check
				String fromUri = intent.getStringExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.KEY");
				if ((fromUri != null) && (fromUri.length() > 0) &&
					(isPending(fromUri))) {
					removePending(fromUri);
					decrementActive();
				}
			}
			// Error
			else if ("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// Get URI and sanity check
				String fromUri = intent.getStringExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.KEY");
				if ((fromUri != null) && (fromUri.length() > 0) &&
					(isPending(fromUri))) {
					removePending(fromUri);
					decrementActive();
				}
			}
		}
	}

	// Handles audio cache loader broadcasts
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Which action
			String action = intent.getAction();
			// Our intent action
			if ("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// Get file name and sanity check
				String fileName = intent.getStringExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FILENAME");
				if ((fileName != null) && (fileName.length() > 0)) {
					if (intent.getBooleanExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.MERGE_AND_DELETE", false)) {
						// With MERGE_AND_DELETE the load came from loadAndMerge. The loaded file
						// is folded into the current map and then deleted. The change stamp and
						// LOADED broadcast follow only when mergeAndDelete returned true.
						if (mergeAndDelete(fileName)) {
							// Store time stamp of last change
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else if (fileName.equals(currentFileName)) {
						// Clean up queued?
						if (fileName.equals(queuedFileName)) {
							// A plain load is applied only while its name is still
							// currentFileName. A load finishing after selectFile moved to another
							// file falls through and is dropped.
							queuedFileName = "";
						}
						// Set loaded map as current map
						setCurrentFile(fileName, true);
						// Store time stamp of last change
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						// Reset loading file name
						loadingFileName = "";
					}
				}
			}
			// Loading cancelled
			else if ("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// Get file name
				String fileName = intent.getStringExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FILENAME");
				// Cancel and error results matter only for the load tracked in loadingFileName.
				if ((fileName != null) && (fileName.equals(loadingFileName))) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			// File not found
			else if ("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// Get file name
				String fileName = intent.getStringExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FILENAME");
				// A missing merge source is recorded so loadAndMerge will not request it again.
				// loadingFileName is left alone because loadAndMerge never sets it.
				if (intent.getBooleanExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.MERGE_AND_DELETE", false)) {
					// Remember that the file to merge does not exist
					markNotFound(AudioCacheService.this, fileName);
				}
				else if ((fileName != null) && (fileName.equals(loadingFileName))) {
					broadcastError();
					loadingFileName = "";
				}
			}
			else if ("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// Get file name
				String fileName = intent.getStringExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FILENAME");
				// Errors from merge loads are ignored.
				if (!intent.getBooleanExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.MERGE_AND_DELETE", false) &&
					(fileName != null) && (fileName.equals(loadingFileName))) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	// Starts loading cache from specified file in audio cache
	final void loadFile(String fileName) {
		// Something to load and we are not already loading current
		if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(loadingFileName))) {
			// Create loader
			Intent intent = new Intent(this, AudioCacheLoader.class);
			// Store file name
			intent.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FILENAME", fileName);
			// Store file name as active
			loadingFileName = fileName;
			// loadingFileName is set before the loader starts, which guards against a duplicate
			// load of the same name. It is cleared by LOADED for the current file, or by
			// CANCELLED, FILE_NOT_FOUND or ERROR for that name.
			startService(intent);
			// Cancel any queued if NOW loading that
			if (fileName.equals(queuedFileName)) {
				queuedFileName = "";
			}
		}
	}

	// Receives file downloader broadcasts
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Each broadcast is matched to the current map by the AUDIO_CACHE_FILENAME extra, which
		 * enqueueDownload and cancelDownload set to currentFileName. An event with a different tag
		 * is still applied when its URI is loaded in the current map. cacheMap is dereferenced
		 * without a null check: onDestroy unregisters this receiver before it clears the map.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Action
			String action = intent.getAction();
			// Get audio cache file name
			String audioCacheFileName = intent.getStringExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.AUDIO_CACHE_FILENAME");
			// Audio cache file name matches current
			boolean fileNameMatches = ((audioCacheFileName != null) &&
				                      (audioCacheFileName.equals(currentFileName)));
			// Downloading broadcast message
			if ("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// And URI and sanity check
				String fromUri = intent.getStringExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && ((fileNameMatches)||(cacheMap.isLoaded(fromUri)))) {
					// Get destination path
					String toPath = intent.getStringExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.TO_PATH");
					cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
					// Add to list of currently pending downloads
					addPending(fromUri);
					// Send event out
					Intent downloading = new Intent();
					downloading.setAction("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCache.broadcast.DOWNLOADING");
					downloading.addCategory(Intent.CATEGORY_DEFAULT);
					downloading.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FROM_URI", fromUri);
					downloading.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(downloading);
				}
			}
			// Downloaded broadcast message
			if ("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// And URI
				String fromUri = intent.getStringExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FROM_URI");
				// Sanity check
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// Cache file name matches current -OR- entry is loaded in current map
					if ((fileNameMatches)||(cacheMap.isLoaded(fromUri))) {
						// Get path
						String toPath = intent.getStringExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.TO_PATH");
						// Mark item as cached and with downloaded status
						cacheMap.setItemFlag(fromUri, true);
						cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						// Autoplay
						boolean autoplay = intent.getBooleanExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
								    autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException cex) {
									// Do nothing
								}
							}
						}
						// Decrement when the file name matched or the download was pending
						boolean shouldDecrement = fileNameMatches || isPending(fromUri);
						// Remove from pending (does nothing if wasn't pending)
						removePending(fromUri);
						// Send event out
						broadcastDownloaded(fromUri, toPath);
						// Decrement number of active downloads
						if (shouldDecrement) {
							// shouldDecrement is read before removePending, because after removal
							// isPending is always false for this URI. A download tagged with the
							// current file is counted even if this instance never saw it as
							// pending.
							decrementActive();
						}
					}
					// Download belongs to another cache file, let the updater store it
					if (!fileNameMatches) {
						// Get destination path
						String toPath = intent.getStringExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.TO_PATH");
						// Reached whenever the tag differs from the current file, even if the
						// branch above already updated the current map. The entry is then also
						// written into the cache file the download was started for.
						// sendSetDownloaded drops the request when the tag, URI or path is null or
						// empty.
						sendSetDownloaded(AudioCacheService.this, audioCacheFileName, fromUri, toPath, intent);
					}
				}
			}
			// Progress broadcast message
			else if ("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// And URI and sanity check
				String fromUri = intent.getStringExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) &&
					((fileNameMatches)||(cacheMap.isLoaded(fromUri)))) {
					// Get progress in bytes
					long progressBytes = intent.getLongExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.TOTAL_BYTES", 0);
					// Extract file name for progress notification
					String toName = "";
					String toPath = intent.getStringExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.TO_PATH");
					if (toPath != null) {
						toName = baseName(toPath);
					}
					// Same id as startForeground, so this updates the foreground notification in
					// place. toName is the last path segment, e.g. "song.mp3" for
					// "/x/cache/song.mp3".
					Notification notification = getNotificationBuilder()
							                        .setContentText(toName)
							                        .setProgress((int)totalBytes, (int)progressBytes, false)
							                      .build();
					// Update notification
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			// Cancelled broadcast message
			else if ("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// And URI and sanity check
				String fromUri = intent.getStringExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FROM_URI");
				// Handle if we have audio cache file name or have URI in map
				if ((fromUri != null) && (fromUri.length() > 0) && ((fileNameMatches)||(cacheMap.isLoaded(fromUri)))) {
					// Mark file status as "cancelled"
					cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
					// Decrement when the file name matched or the download was pending
					boolean shouldDecrement = fileNameMatches || isPending(fromUri);
					// isPending has to be evaluated before removePending below, or the pending
					// case could never decrement.
					if (shouldDecrement) {
						// Remove from pending
						removePending(fromUri);
						decrementActive();
					}
				}
			}
			// Error when downloading broadcast message
			else if ("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.FileDownloader.broadcast.ERROR".equals(action)) {
				// And URI and sanity check
				String fromUri = intent.getStringExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FROM_URI");
				// Handle if we have audio cache file name or have URI in map
				if ((fromUri != null) && (fromUri.length() > 0) && ((fileNameMatches)||(cacheMap.isLoaded(fromUri)))) {
					// Mark item status
					cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.ERROR);
					// Get error message
					String errorMessage = intent.getStringExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						// Send broadcast into UI service
						Intent error = new Intent();
						error.setAction("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCache.broadcast.ERROR");
						error.addCategory(Intent.CATEGORY_DEFAULT);
						// Add error message and file argument
						error.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.ERROR_MESSAGE", errorMessage);
						error.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.FILE", fromUri);
						// Send broadcast
						broadcastManager.sendBroadcast(error);
					}
					else {
						broadcastError();
					}
					// Decrement when the file name matched or the download was pending
					boolean shouldDecrement = fileNameMatches || isPending(fromUri);
					if (shouldDecrement) {
						// Remove from pending
						removePending(fromUri);
						decrementActive();
					}
				}
			}
		}
	}
	
	/**
	 * Static, with the service passed in explicitly; called from FileDownloaderReceiver with
	 * AudioCacheService.this.
	 */
	private static void sendSetDownloaded(AudioCacheService context,
								   String audioCacheFileName,
								   String fromUri, String toPath,
								   Intent originalIntent) {
		// Sanity check
		if ((audioCacheFileName != null) && (!audioCacheFileName.isEmpty()) &&
		    (fromUri != null) && (!fromUri.isEmpty()) &&
		    (toPath != null) && (!toPath.isEmpty())) {
			Intent updater = new Intent("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.AudioCacheUpdater.action.SET_DOWNLOADED", null,
					                    context.getApplicationContext(), AudioCacheUpdater.class);
			// Pass everything in the original intent
			if (originalIntent != null) {
				// All downloader extras are copied first, including AUTOPLAY and AUTOPLAY_INTENT,
				// which the updater receiver reads back. The puts below then override any
				// same-named keys.
				updater.putExtras(originalIntent.getExtras());
			}
			// Override with outside info
			updater.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
			// Add arguments as usual
			updater.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.KEY", fromUri);
			updater.putExtra("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.extra.PATH", toPath);
			// Start updater service (in foreground on Oreo and above)
			ContextCompat.startForegroundService(context, updater);
		}
	}

	// Returns map with specified file name
	public static AudioCacheMap getMap(String fileName) {
		// Returns null for a null or empty name, before any map has been registered, or when
		// nothing is registered under the name.
		AudioCacheMap result = null;
		// Sanity checks
		if ((fileName != null) && (fileName.length() > 0) &&
			(cacheMaps != null)) {
			result = cacheMaps.get(fileName);
		}
		return result;
	}
	
	// Registers map with specified file name
	public static void registerMap(String fileName, AudioCacheMap map) {
		// Sanity checks
		if ((fileName != null) && (fileName.length() > 0)) {
			// Must create a static map
			if (cacheMaps == null) {
				// Create new
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			// Seems to exist
			if (cacheMaps != null) {
				// The registry is static, so maps outlive a service instance and are shared by any
				// instance in the process. Null or empty names are ignored.
				if (map != null) {
					cacheMaps.put(fileName, map);
				}
				else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}
}
