/*
 * Runs playlist work on a background queue: loading a playlist file, expanding the current
 * playlist from string-array resources, and saving it. The Intent's action selects the branch in
 * onHandleIntent. Each step records a PlaylistState both in a field and in private
 * SharedPreferences, so the static helpers let other components read progress without binding to
 * the service. Results go out as local broadcasts carrying the filename, the playlist id or the
 * status name. The loaded or expanded playlist is kept in a static field shared with callers. A
 * cancel request, handled in onStartCommand, marks the active loader or expander cancelled while
 * its work is still running.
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

public class Audioplayer_1610236804_1d9146df3c_PlaylistManager extends IntentService
{
    // Names for the action and extra parameters
    private static final String ACTION_LOAD = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.Audioplayer_1610236804_1d9146df3c.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.Audioplayer_1610236804_1d9146df3c.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.Audioplayer_1610236804_1d9146df3c.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.Audioplayer_1610236804_1d9146df3c.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preferences file where setStatus records the last state under PREFERENCES_ENTRY_STATUS; the
     * entry outlives the service, so getStatus reports the last state reached, not only a running
     * one.
     */
    private static final String PREFERENCES_NAME = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.Audioplayer_1610236804_1d9146df3c.PlaylistManager";
    private static final String PREFERENCES_ENTRY_STATUS = "STATUS";

    private LocalBroadcastManager localBroadcastManager;

    private static final String BROADCAST_PLAYLIST_LOADED = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.Audioplayer_1610236804_1d9146df3c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.Audioplayer_1610236804_1d9146df3c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.Audioplayer_1610236804_1d9146df3c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.Audioplayer_1610236804_1d9146df3c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.Audioplayer_1610236804_1d9146df3c.PlaylistManager.broadcast.ERROR";

    private static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_EXTRA_STATUS = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.PlaylistManager.extra.STATUS";

    /**
     * Set on the main thread by onStartCommand and read by the worker thread in onHandleIntent,
     * hence volatile; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last state passed to setStatus; the broadcasts read its name, so a
     * failure state must be set before broadcastError is called.
     */
    private volatile PlaylistState status = PlaylistState.UNKNOWN;

    /**
     * The loader and expander of the running job are kept so onStartCommand and onDestroy can
     * cancel them from another thread; a save also replaces playlistLoader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Shared by every caller in the process; it is replaced on a successful load or expand and
     * read by the ACTION_SAVE and ACTION_EXPAND branches.
     */
    private static Playlist currentPlaylist;

    /**
     * Builds a load request with a max age of 0, which makes loadPlaylist accept the file however
     * old it is, unlike the one-day default used when the extra is absent.
     */
    static Intent getLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610236804_1d9146df3c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Matches the start of the action, broadcast and preference names declared here; the
     * extra-name constants do not share this prefix.
     */
    public static String getNamePrefix()
    {
        return "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.Audioplayer_1610236804_1d9146df3c.PlaylistManager.";
    }

    /**
     * Reads the state last committed by saveStatus, or UNKNOWN when none was stored; the stored
     * text must be a PlaylistState constant name, or valueOf throws IllegalArgumentException.
     */
    static PlaylistState getStatus(ContextWrapper contextWrapper)
    {
        PlaylistState status = PlaylistState.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if(sharedPreferences != null && sharedPreferences.contains(PREFERENCES_ENTRY_STATUS))
            status = PlaylistState.valueOf(sharedPreferences.getString(PREFERENCES_ENTRY_STATUS, PlaylistState.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistState.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        // The state is read once so both comparisons test the same stored value.
        PlaylistState status = getStatus(contextWrapper);
        return status == PlaylistState.LOADING || status == PlaylistState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistState status = getStatus(contextWrapper);
        return status == PlaylistState.SAVING || status == PlaylistState.EXPANDING;
    }

 
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * ACTION_EXPAND and ACTION_SAVE both work on the playlist set here, read at the moment their
     * intent is handled.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) 
    { 
        Audioplayer_1610236804_1d9146df3c_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public Audioplayer_1610236804_1d9146df3c_PlaylistManager()
    {
        super("Audioplayer_1610236804_1d9146df3c_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Broadcasts stay inside the app process; every branch of onHandleIntent sends through
        // this manager, so it is set before any intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the state is SAVING, playlistLoader is the one writing the file, so it is left
        // alone; otherwise a pending or running load is marked cancelled. A pending or running
        // expander is cancelled in either case.
        if(status != PlaylistState.SAVING)
            if(playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;

        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents are handled one at a time on the IntentService worker thread, so these branches
        // never overlap, while onStartCommand can still set the cancel flags at the same time.
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistState.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if(filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Any of the three cancel signals, set by onStartCommand during the load,
                    // turns the result into CANCELLED_LOADING even if a playlist was read.
                    if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                                     (playlistExpander == null || !playlistExpander.isCancelled()))
                    {
                        if(playlist != null)
                        {
                            if(playlist != null)
                            {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The shared playlist is replaced before the broadcast, so
                                // receivers can fetch it at once with getCurrentPlaylist.
                                currentPlaylist = playlist;

                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                localIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);

                                localBroadcastManager.sendBroadcast(localIntent);
                            }
                        }
                        else
                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status names the reason the playlist was not loaded, as set by
                            // loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the
                            // loader reported cancelled or failed after load.
                            localIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistState.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                // The stored state becomes EXPANDING before any check, so isExpanding reports true
                // even when the request then fails for lack of a current playlist.
                setStatus(PlaylistState.EXPANDING);

                // Read once into a local, so a concurrent setCurrentPlaylist does not change which
                // playlist is being expanded.
                final Playlist playlist = currentPlaylist;
                if(playlist != null)
                {
                    final String playlistId = playlist.id;

                    boolean savePlaylist = false;
                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this point stops the job before any resources
                    // are read.
                    if(cancelled)
                    {
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if(playlist != null)
                    {
                        // Each extra names a string-array resource, and the four arrays go
                        // together to the expander alongside the current playlist's header fields.
                        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);

                        // Saving after expansion needs the flag and a filename that is not empty;
                        // a missing filename still passes this test, and savePlaylist then rejects
                        // it and reports ERROR_SAVING.
                        savePlaylist = !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                        Resources res = getResources();
                        if(res != null)
                        {
                            // The new expander starts from the current playlist's id and title,
                            // and the remaining header fields are copied across so the built
                            // playlist keeps them.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if(playlistExpander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypeStrings = res.getStringArray(trackTypesResId);

                                playlistExpander.creator = playlist.creator;
                                playlistExpander.location = playlist.location;
                                playlistExpander.info = playlist.info;
                                playlistExpander.image = playlist.image;

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypeStrings).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expansion is reported as such
                    // even when build returned a playlist.
                    if(playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(expandedPlaylist != null)
                    {
                        setStatus(PlaylistState.EXPANDED);
                        // AudioService is told before the shared playlist is replaced and the
                        // broadcast sent, and it is passed the playlist object from before
                        // expansion.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null)
                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            localIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so receivers see the expanded
                        // playlist before any saved or error broadcast about the file.
                        if (savePlaylist)
                            savePlaylist(expandedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    }
                    else
                    {
                        // Reached when getResources returned null or the expander produced no
                        // playlist.
                        setStatus(PlaylistState.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No playlist has been loaded or set, so there is nothing to expand and no id
                    // to report.
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is shared when this intent is handled; a null playlist,
                // or a null or empty filename, ends in ERROR_SAVING.
                setStatus(PlaylistState.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Do nothing. cancelled flag is set by onStartCommand.
            }
        }
    }

    /**
     * Reads the file through a new PlaylistLoader and returns the playlist only when the load was
     * neither cancelled nor failed and the file is recent enough; every other outcome returns null
     * and leaves the reason in status. Example: with the one-day limit of 86,400,000 ms, a file
     * modified two hours earlier has an offset of 7,200,000 and is FRESH, while one modified
     * thirty hours earlier is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null)
        {
            try
            {
                // The time is taken before loading, so the age is measured from when the request
                // began, not from when reading finished.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    long offset = currentTime - playlistLoader.lastModified;
                    // A limit of zero or less accepts any age; a modification time in the future
                    // gives a negative offset and counts as stale.
                    if(maxAgeMilliseconds <= 0 || (offset >= 0 && offset <= maxAgeMilliseconds))
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistState.FRESH);

                        // Only a fresh playlist is passed to AudioService.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistState.STALE);
                }
            }
            catch(FileNotFoundException e)
            {
                // A missing file is kept apart from other read errors, so receivers see NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistState.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistState.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader wrapping it. Success leads to SAVED and a saved
     * broadcast; a rejected argument or an IOException leads to ERROR_SAVING and an error
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistState.SAVING);

            // The state is already SAVING while this loader runs, so onDestroy does not mark it
            // cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    // saved becomes true only after save returns, so an exception leaves it false
                    // and falls through to the error path.
                    saved = true;

                    setStatus(PlaylistState.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if(!saved)
        {
            setStatus(PlaylistState.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistState status)
    {
        // The field and the preferences are updated together, so the in-process broadcasts and
        // getStatus report the same state.
        this.status = status;
        saveStatus(PREFERENCES_ENTRY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistState status)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the state is stored before
                // the next broadcast goes out and a receiver calling getStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * Every failure path sends this one action. The status extra tells which failure it was, and
     * the filename or playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The name comes from the status field, so callers set the failure state before calling
        // this.
        intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

  
    /**
     * Runs on the main thread as each intent arrives, before super queues it for onHandleIntent,
     * so a cancel reaches the job in progress instead of waiting behind it. The cancel intent is
     * still passed on, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if(playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;

                if(playlistExpander != null)
                    playlistExpander.cancel();

                // stopSelf ends the service, which also brings onDestroy's own cancel checks into
                // play.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
