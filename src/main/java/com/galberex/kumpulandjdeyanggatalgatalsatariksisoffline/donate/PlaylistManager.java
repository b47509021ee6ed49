/*
 * A background IntentService that loads, expands and saves playlists on its worker thread, one
 * queued intent at a time, and reports each outcome through local broadcasts. onHandleIntent
 * dispatches on the intent action: LOAD goes through loadPlaylist, EXPAND builds a new playlist
 * from resource string arrays on top of the static current playlist, and SAVE (or a save requested
 * after expanding) goes through savePlaylist. Each status change goes through setStatus, which
 * writes it both to the volatile field and to SharedPreferences, so the static helpers such as
 * getStatus can read it from other components. Cancel intents are caught in onStartCommand, before
 * queuing, so they can take effect while a job is running.
 */
package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

	public class PlaylistManager extends IntentService {
    	
    	/**
    	 * These fields are written on the worker thread in onHandleIntent and read on the main
    	 * thread in onStartCommand and onDestroy, which is why they are volatile.
    	 */
    	private volatile Playlist.PlaylistLoader loader;
    	private volatile Playlist.PlaylistExpander expander;
    	private volatile PlaylistState status = PlaylistState.UNKNOWN;
    	private volatile boolean cancelled;
    	/**
    	 * Shared across service instances and with callers through getCurrentPlaylist and
    	 * setCurrentPlaylist; EXPAND only works once this has been set by a load or by a caller.
    	 */
    	private static Playlist currentPlaylist;
    	private LocalBroadcastManager broadcaster;

    	/**
    	 * Serves both as the SharedPreferences file name and as the base of every action and
    	 * broadcast name, while extras use the separate prefix below.
    	 */
    	private static final String PREFS_NAME = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.Audioplayer_1610236797_88cbeb7ea9.PlaylistManager";
    	private static final String ACTION_PREFIX = PREFS_NAME+".";
    	private static final String EXTRA_PREFIX = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.PlaylistManager.";

    	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    	static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
    	static final String PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    	static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    	private static final String ERROR = ACTION_PREFIX+"broadcast.ERROR";
    	private static final String PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    	static final String PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    	static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
    	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
    	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
    	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID"; 
    	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
    	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
    	private static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
    	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";

		public PlaylistManager() {
			// IntentService uses this name for its worker thread.
			super("Audioplayer_1610236797_88cbeb7ea9_PlaylistManager");
     	}

  		public static String getActionPrefix(){
    		return ACTION_PREFIX;
    	}
    	
    	static void setCurrentPlaylist(Playlist p) {
    		PlaylistManager.currentPlaylist = p;
    	}
     	
     	/* create an Intent that asks PlaylistManager to load the playlist
     	 * stored under the given path, regardless of its age
     	 */
     	static Intent createLoadIntent(Context context, String path){
    		// Naming the service class makes this an explicit intent, so it is delivered to this
    		// service only.
    		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
    		intent.putExtra(EXTRA_FILENAME, path);
    		// A maximum age of 0 switches off the age check in loadPlaylist, which only applies it
    		// when maxAgeMillis is greater than 0; without this extra, onHandleIntent would
    		// default to one day.
    		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    		return intent;
    	}
    
    	/* Get the latest status of PlaylistManager as it was last saved into 
    	 * the SharedPreferences, or UNKNOWN if none was saved yet.
    	 */
    	static PlaylistState getStatus(ContextWrapper wrapper){
    		PlaylistState status = PlaylistState.UNKNOWN;
    		SharedPreferences prefs = 
    				wrapper.getSharedPreferences(PREFS_NAME, 
    						Context.MODE_PRIVATE);
    		// The stored string must be the name of a PlaylistState constant, as setStatus writes
    		// it, for valueOf to map it back.
    		if (prefs != null && prefs.contains("STATUS")) {
    			status = PlaylistState.valueOf(prefs.getString("STATUS", 
    					PlaylistState.UNKNOWN.name()));
    		}
    		return status;
    	}
  
    	/* check whether PlaylistManager is expanding a playlist
    	 */
    	static boolean isExpanding(ContextWrapper wrapper){
    		return (getStatus(wrapper) == PlaylistState.EXPANDING);
    	}
    	
    	/* check whether PlaylistManager is either loading or expanding a playlist
    	 */
    	static boolean isLoadingOrExpanding(ContextWrapper wrapper){
    		PlaylistState status = getStatus(wrapper);
    		return ((status == PlaylistState.LOADING) ||
    				(status == PlaylistState.EXPANDING));
    	}
    	
    	/* check whether PlaylistManager is either saving or expanding a playlist
    	 */
    	static boolean isSavingOrExpanding(ContextWrapper wrapper){
    		PlaylistState status = getStatus(wrapper);
    		return ((status == PlaylistState.SAVING) ||
    				(status == PlaylistState.EXPANDING));
    	}
    	
    	static Playlist getCurrentPlaylist() {
    		return PlaylistManager.currentPlaylist;
    	}

	    @Override
	    public void onCreate() {
	    	super.onCreate();
	    	// Created here so it exists before any intent reaches onHandleIntent, which sends
	    	// every broadcast through it.
	    	broadcaster = LocalBroadcastManager.getInstance(this);
	    }

	    @Override
	    public void onDestroy() {
	    	// While saving, the loader field holds the object writing the file (savePlaylist
	    	// replaces it), so it is left alone and the save can finish.
	    	if (status != PlaylistState.SAVING) {
	    		if (loader != null) {
	    			if (loader.isPending() || loader.isRunning()) {
	    				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	    			}
	    		}
	    	}
	    	if (expander != null) {	
	    		if (expander.isPending() || expander.isRunning()) {
	    			expander.cancel();
	    		}
	    	}
	    	super.onDestroy();
	    }
	    	
	    @Override
		public int onStartCommand(Intent intent, int flags, int startId) {
	    	// This runs on the main thread before the intent is queued, so a cancel reaches a job
	    	// that is already running; the cancel intent is still passed on and later hits the
	    	// empty ACTION_CANCEL branch in onHandleIntent.
	    	if (intent != null) { 		
	    		final String action = intent.getAction();
	    		if (ACTION_CANCEL.equals(action)) {
	    			cancelled = true;
	    			if (loader != null) {
	    				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	    			}
    				if (expander != null) {
    					expander.cancel();
    				}
	    			stopSelf();
	    		}
	    	}
	    	return super.onStartCommand(intent, flags, startId);
	    }
	    
		@Override
		protected void onHandleIntent(Intent intent) {
    		if (intent != null) { 		
	    		final String action = intent.getAction();
	    		if (ACTION_LOAD.equals(action)) {
	    			setStatus(PlaylistState.LOADING);
			  		final String path = intent.getStringExtra(EXTRA_FILENAME);
			  		// Falls back to one day when the caller gave no maximum age.
			  		final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
			  				DateUtils.DAY_IN_MILLIS);			  		
			  		if (path != null && !"".equals(path)) {
		    			// load the playlist from storage
			  			Playlist p = loadPlaylist(path, maxAgeMillis);
			  	  		// Cancellation is checked before the result, so a cancel that arrives
			  	  		// after loading finished is still reported as CANCELLED_LOADING.
			  	  		if (cancelled || (loader != null && loader.isCancelled()) 
			  	  				|| (expander != null && expander.isCancelled())) {
			  	  			setStatus(PlaylistState.CANCELLED_LOADING);
			  	  			// broadcast error
		        	    	broadcastError(path, null);
		        	    } else if (p == null) {
				  			// broadcast that the playlist was not loaded
			        		Intent i = new Intent();
			        		// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND
			        		// or ERROR_LOADING, or still LOADING when the loader reported
			        		// cancellation or failure without throwing.
			        		i.setAction(PLAYLIST_NOT_LOADED);
			        		i.addCategory(Intent.CATEGORY_DEFAULT);
			        		i.putExtra(EXTRA_STATUS, status.name());
			        		i.putExtra(EXTRA_FILENAME, path);
			        		broadcaster.sendBroadcast(i);
		        	    } else {
	    					// broadcast playlist loaded
	    					if (p != null) {
	    	    				Intent i = new Intent();
	    	    				i.setAction(PlaylistManager.PLAYLIST_LOADED);
	    	    				i.addCategory(Intent.CATEGORY_DEFAULT);
	    	    				// The shared playlist is replaced only on a successful load.
	    	    				PlaylistManager.currentPlaylist = p;
	    	    				i.putExtra(EXTRA_FILENAME, path);
	    	    				i.putExtra(EXTRA_PLAYLIST_ID, p.id);
	    	    				broadcaster.sendBroadcast(i);	    	    					
	    					}
		        	    }
			  		} else {
			  			// Reached when the path is null or empty.
			  			setStatus(PlaylistState.ERROR_LOADING);
		  				// broadcast error
	        	    	broadcastError(path, null);
			  		}
	    		} else if (ACTION_EXPAND.equals(action)) {
	    			setStatus(PlaylistState.EXPANDING);
    			    Playlist p = null;
    			    Resources r = null;
	    			// the playlist ID stays null if no playlist has been loaded
	    			String playlistId = currentPlaylist != null ? currentPlaylist.id : null;	    	
		    		if (currentPlaylist != null) {
		    			playlistId = currentPlaylist.id;
		    			r = getResources();	    			    		
		    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    			final String path = intent.getStringExtra(EXTRA_FILENAME);
		    			// An empty path turns saving off; a null path keeps the extra's value and
		    			// then makes savePlaylist report ERROR_SAVING.
		    			boolean saveAfterExpanding = "".equals(path) ? false : 
		    				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    			// A cancel that arrived before expanding started is reported before any
		    			// resources are read.
		    			if (cancelled) {
		    				setStatus(PlaylistState.CANCELLED_EXPANDING);
		    				// broadcast error
		    				broadcastError(null, playlistId);
		    				return;
		    			} else if (currentPlaylist != null) {
		    				if (r != null) {
		    					// Kept in the field so onStartCommand and onDestroy can cancel it
		    					// while expand runs.
		    					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
		    					if (expander != null) {
		    						String[] files = r.getStringArray(filesResId);
		    						String[] titles = r.getStringArray(titlesResId);
		    						String[] descriptions = r.getStringArray(descriptionsResId);
		    						String[] trackTypes = r.getStringArray(trackTypesResId);
		    						// The expanded playlist keeps the current playlist's creator,
		    						// location, info and image.
		    						expander.creator = currentPlaylist.creator;
		    						expander.location = currentPlaylist.location;
		    						expander.info = currentPlaylist.info;
		    						expander.image = currentPlaylist.image;
		    						// The four arrays are passed as parallel lists; build produces
		    						// a new Playlist that replaces the current one below.
		    						p = expander.expand(files, titles, descriptions, 
		    								trackTypes).build();
		    					}
		    				}	    			    			
		    			} 
		    			// Cancellation wins over a built playlist, so a cancelled expand never
		    			// replaces currentPlaylist.
		    			if (expander != null && expander.isCancelled()) {
		    				setStatus(PlaylistState.CANCELLED_EXPANDING);
		    				// broadcast error
		    				broadcastError(null, playlistId);
	    				} else if (p != null) {
	    					setStatus(PlaylistState.EXPANDED);
	    					// AudioService is given the playlist as it was before expanding, since
	    					// currentPlaylist is only replaced by p further down.
	    					AudioService.onPlaylistExpanded(currentPlaylist);
	    					// broadcast playlist expanded
							if (p != null) {
	    	    				Intent i = new Intent();
	    	    				i.setAction(PlaylistManager.PLAYLIST_EXPANDED);
	    	    				i.addCategory(Intent.CATEGORY_DEFAULT);
	    	    				PlaylistManager.currentPlaylist = p;
	    	    				i.putExtra(EXTRA_PLAYLIST_ID, p.id);
	    	    				broadcaster.sendBroadcast(i);	    	    					
	    					}
	    					// Saving runs after the EXPANDED broadcast, so receivers see the
	    					// expansion before any SAVED or ERROR broadcast.
	    					if (saveAfterExpanding) {
	    						// save the expanded playlist
		    					savePlaylist(p, path);	    	    					
	    					}
		    			} else {
		    				setStatus(PlaylistState.ERROR_EXPANDING);
		    				// broadcast error
		    				broadcastError(null, playlistId);
		    			}
	    			} else {
	    				setStatus(PlaylistState.ERROR_EXPANDING);
	    				// broadcast error
	    				broadcastError(null, playlistId);
	    			}
	    		} else if (ACTION_SAVE.equals(action)){
	    			setStatus(PlaylistState.SAVING);
	    			final String path = intent.getStringExtra(EXTRA_FILENAME);
	    			// A null current playlist or empty path makes savePlaylist report
	    			// ERROR_SAVING.
	    			savePlaylist(currentPlaylist, path);
	    		} else if (ACTION_CANCEL.equals(action)){
	    			// cancelling is handled in onStartCommand
	    		}
	    	}
    	}	
	       
	    /* load the specified playlist, unless it is older than maxAgeMillis
	     * (a maxAgeMillis of 0 or less accepts any age)
	     */
	    private Playlist loadPlaylist(String path, long maxAgeMillis){
	  		loader = new Playlist.PlaylistLoader();
  			Playlist p = null;
  			if (loader != null) {
  				try {
  			  		// Holds the current time first, then becomes the file's age once lastModified
  			  		// is subtracted.
  			  		long lastModifiedMillisAtLoadingTime = System.currentTimeMillis();
  					loader.load(this, path);
  		    		if (loader.isCancelled() || loader.hasFailed()) {
  		    			p = null;
  		    		} else {
	  					lastModifiedMillisAtLoadingTime -= loader.lastModified;
	  					// For example, now at 10,000 ms and lastModified at 4,000 ms gives an age
	  					// of 6,000 ms, accepted with the one-day default; a negative age, meaning
	  					// a modification time in the future, is treated as stale as well.
	  					if (maxAgeMillis > 0 && (lastModifiedMillisAtLoadingTime < 0 ||
	  							lastModifiedMillisAtLoadingTime > maxAgeMillis)) {
	  						setStatus(PlaylistState.STALE);
	  						p = null;
	  					} else {
	  						p = loader.getPlaylist(this);
	  						setStatus(PlaylistState.FRESH);
	  						// AudioService learns of the new playlist before onHandleIntent
	  						// broadcasts PLAYLIST_LOADED.
	  						AudioService.onPlaylistLoaded(p);					
	  					}
	  		    	}
  				} catch (FileNotFoundException e) {
  					// FileNotFoundException is a subclass of IOException, so it has to be caught
  					// first to report NOT_FOUND instead of ERROR_LOADING.
  					setStatus(PlaylistState.NOT_FOUND);
  					p = null;
  				} catch (IOException e) {
  					e.printStackTrace();
  					setStatus(PlaylistState.ERROR_LOADING);
  					p = null;
  				}
  			}
			return p;
	    }
	    
	    /* store the given status under the given key into the persistent 
	     * SharedPreferences file of PlaylistManager, overwriting an existing 
	     * value under the same key
	     */
	    private void saveStatus(String key, PlaylistState status) {
	    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 
    				Context.MODE_PRIVATE);
	    	if (prefs != null) {
	    		SharedPreferences.Editor edit = prefs.edit();
	    		if (edit != null) {
	    			edit.putString(key, status.name());
	    			// commit writes synchronously, so getStatus sees the new value as soon as this
	    			// returns.
	    			edit.commit();
	    		}
	    	}
	    }
	    
	    /* save the Playlist object in p into a file under the given path
	     */
	    private void savePlaylist(Playlist p, String path){
			if (p != null && path != null && !"".equals(path)) {
	    		setStatus(PlaylistState.SAVING);
				// the loader class also writes playlists
				loader = new Playlist.PlaylistLoader(p);
				if (loader == null) {
					return;
				}
				try {
					loader.save(this, path);
					setStatus(PlaylistState.SAVED);
					// broadcast playlist saved
					broadcastSaved(path);
					// Returning here keeps a successful save from falling through to the error
					// broadcast below.
					return;
				} catch (IOException e) {
					e.printStackTrace();						
				}
			}
			// Reached when the playlist is null, the path is null or empty, or writing threw an
			// IOException.
			setStatus(PlaylistState.ERROR_SAVING);
    		broadcastError(path, null);
	    }
	    
	    /* store the new status for this PlaylistManager instance
	     * and save it into the persistent SharedPreferences file
	     */
	    private void setStatus(PlaylistState status){
	    	this.status = status;
			saveStatus("STATUS", status);
	    }
	    
	    /* broadcast that a playlist has been saved to the file under the 
	     * given path
	     */
	    private void broadcastSaved(String path){
	    	Intent intent = new Intent();
	    	intent.setAction(PLAYLIST_SAVED);
	    	intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	intent.putExtra(EXTRA_FILENAME, path);
	    	broadcaster.sendBroadcast(intent);
	    }
	    	    
	    /* broadcast that an error has occurred, with the current status and 
	     * the path and playlist ID where they were provided
	     */
	    private void broadcastError(String path, String id){
	    	Intent intent = new Intent();
	    	intent.setAction(ERROR);
	    	intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	// The status name lets receivers tell which step failed, for example
	    	// CANCELLED_EXPANDING from ERROR_EXPANDING.
	    	intent.putExtra(EXTRA_STATUS, status.name());
	    	if (path != null) {
	    		intent.putExtra(EXTRA_FILENAME, path);
	    	}
	    	if (id != null) {
	    		intent.putExtra(EXTRA_PLAYLIST_ID, id);
	    	}
	    	broadcaster.sendBroadcast(intent);
	    }
}
