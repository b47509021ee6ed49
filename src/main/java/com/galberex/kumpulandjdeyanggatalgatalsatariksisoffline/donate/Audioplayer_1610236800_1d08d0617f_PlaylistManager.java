/*
 * Runs playlist work that arrives as intents: loading a playlist file, expanding the current
 * playlist from string-array resources, and saving it, one intent at a time on the IntentService
 * worker thread. Each step is recorded as a PlaylistState, both in the status field and in private
 * SharedPreferences, so static helpers such as isLoading can read it from another component.
 * Results go out as local broadcasts carrying the filename, playlist id or status name. A loaded
 * or expanded playlist is kept in the static currentPlaylist, which later EXPAND and SAVE intents
 * act on. CANCEL is caught in onStartCommand and stops the loader, the expander and the service.
 */
package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1610236800_1d08d0617f_PlaylistManager extends IntentService {

    public Audioplayer_1610236800_1d08d0617f_PlaylistManager() {
        super("Audioplayer_1610236800_1d08d0617f_PlaylistManager");
    }

    /**
     * Action and broadcast names are built from this prefix, whose last segment comes from
     * PlaylistManager's simple name, so senders and receivers should use these constants rather
     * than rebuild the strings.
     */
    public static final String PREFIX =
            "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.Audioplayer_1610236800_1d08d0617f."
                    + PlaylistManager.class.getSimpleName() + '.';
    private static final String PREFS_NAME =
            "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.Audioplayer_1610236800_1d08d0617f.PlaylistManager";
    private static final long ONE_DAY = DateUtils.DAY_IN_MILLIS;

    /**
     * Static so it outlives each service instance: EXPAND and SAVE act on the playlist that an
     * earlier LOAD or EXPAND stored here, and other classes read or replace it through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile; it is only ever set to true, so after a cancel this instance
     * reports later loads and expands as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus; the not-loaded and error broadcasts
     * send its name.
     */
    private volatile PlaylistState status = PlaylistState.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Replaced on every load and every save; onDestroy and onStartCommand cancel it by setting its
     * state field directly.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public static final String ACTION = "action";
    public static final String ACTION_LOAD = Audioplayer_1610236800_1d08d0617f_PlaylistManager.PREFIX + ACTION + ".LOAD";
    public static final String ACTION_SAVE = Audioplayer_1610236800_1d08d0617f_PlaylistManager.PREFIX + ACTION + ".SAVE";
    public static final String ACTION_EXPAND = Audioplayer_1610236800_1d08d0617f_PlaylistManager.PREFIX + ACTION + ".EXPAND";
    public static final String ACTION_CANCEL = Audioplayer_1610236800_1d08d0617f_PlaylistManager.PREFIX + ACTION + ".CANCEL";

    public static final String EXTRA_PREFIX =
            "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.PlaylistManager.extra.";

    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String BROADCAST = "broadcast";
    public static final String MSG_PLAYLIST_LOADED = PREFIX + BROADCAST + ".PLAYLIST_LOADED";
    public static final String MSG_PLAYLIST_NOT_LOADED = PREFIX + BROADCAST + ".PLAYLIST_NOT_LOADED";
    public static final String MSG_PLAYLIST_SAVED = PREFIX + BROADCAST + ".PLAYLIST_SAVED";
    public static final String MSG_PLAYLIST_EXPANDED = PREFIX + BROADCAST + ".PLAYLIST_EXPANDED";
    public static final String MSG_ERROR = PREFIX + BROADCAST + ".ERROR";

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is used however
     * old it is. Without this extra, ACTION_LOAD falls back to one day.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent load = new Intent(ACTION_LOAD, null, context, Audioplayer_1610236800_1d08d0617f_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, playlistFilename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager keeps the result broadcasts inside this app's process; it must be
        // set here before onHandleIntent sends anything.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(Audioplayer_1610236800_1d08d0617f_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // The loader is skipped while SAVING because savePlaylist also stores its writer in
        // loader, so a save in progress is left to finish; the expander is cancelled in every
        // state.
        if (status != PlaylistState.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistState.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the sender leaves the extra out.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
            // A missing or empty filename fails before any loader is created, and the error
            // broadcast carries ERROR_LOADING.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistState.ERROR_LOADING);
                broadcastError(filename, null /* playlistId */);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after loading, so a CANCEL that arrives mid-load turns the
            // outcome into CANCELLED_LOADING even if a playlist was read.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistState.CANCELLED_LOADING);
                broadcastError(filename, null /* playlistId */);
            } else if (playlist != null) {
                broadcastPlaylistLoaded(filename, playlist);
            } else {
                // Reached when loadPlaylist returned null without a cancel; the status extra tells
                // receivers why, for example STALE or NOT_FOUND.
                Intent notLoaded = new Intent();
                notLoaded.setAction(MSG_PLAYLIST_NOT_LOADED);
                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                notLoaded.putExtra(EXTRA_STATUS, status.name());
                notLoaded.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(notLoaded);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistState.EXPANDING);
            // EXPAND works on the playlist stored by the last load or expand; if there is none it
            // fails at once with ERROR_EXPANDING.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistState.ERROR_EXPANDING);
                broadcastError(null /* filename */, null /* playlistId */);
                return;
            }
            final String expPlaylistId = playlist.id;

            // Each id defaults to 0 and must name a string array, because getStringArray throws
            // Resources.NotFoundException for an id it cannot find.
            final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descr = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename disables the save here. A missing (null) filename still
            // passes and then makes savePlaylist report ERROR_SAVING.
            boolean saveAfterExpand = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expanded = null;
            if (cancelled) {
                setStatus(PlaylistState.CANCELLED_EXPANDING);
                broadcastError(null /* filename */, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander starts from the current playlist's id, title, creator,
                    // location, info and image, and the four resource arrays then build the
                    // expanded playlist.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] fileList = resources.getStringArray(files);
                        String[] titleList = resources.getStringArray(titles);
                        String[] descriptionList = resources.getStringArray(descr);
                        String[] trackTypeList = resources.getStringArray(trackTypes);
                        expander.creator = playlist.creator;
                        expander.location = playlist.location;
                        expander.info = playlist.info;
                        expander.image = playlist.image;
                        expanded =
                                expander.expand(fileList, titleList, descriptionList, trackTypeList)
                                        .build();
                    }
                }
            }
            // A cancelled expander takes priority over a built result, so the playlist is neither
            // broadcast nor saved.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistState.CANCELLED_EXPANDING);
                broadcastError(null /* filename */, expPlaylistId);
            } else if (expanded != null) {
                // The status becomes EXPANDED and the expanded broadcast is sent before any save,
                // so a failed save shows up as a separate error broadcast after the success
                // message.
                setStatus(PlaylistState.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                broadcastPlaylistExpanded(expanded);
                if (saveAfterExpand) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistState.ERROR_EXPANDING);
                broadcastError(null /* filename */, expPlaylistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistState.SAVING);
            // SAVE writes the static current playlist; a null playlist or filename ends in
            // ERROR_SAVING inside savePlaylist.
            final Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled by onStartCommand()
        }
    }

    /**
     * Runs on the main thread for each startService call, before the intent is queued, so a CANCEL
     * takes effect at once even while onHandleIntent is busy with an earlier intent. The CANCEL
     * intent itself is still queued and does nothing when onHandleIntent reaches it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (expander != null) expander.cancel();
            // stopSelf() ends the service instead of waiting for the queue to drain.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null unless the file loads without a cancel or failure and is recent enough. On
     * success it also sets FRESH and passes the playlist to AudioService.onPlaylistLoaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader == null) return playlist;
        try {
            // The time is taken before loading, so age is measured from when the request started.
            long timestamp = System.currentTimeMillis();
            loader.load(Audioplayer_1610236800_1d08d0617f_PlaylistManager.this, filename);
            if (loader.isCancelled() || loader.hasFailed()) return playlist;
            long age = timestamp - loader.lastModified;
            // Example: maxAgeMillis 86,400,000 (one day) and a file last modified 25 hours earlier
            // give an age of 90,000,000, which is over the limit, so the status is STALE and null
            // is returned. A lastModified in the future gives a negative age and is also stale,
            // and a maxAgeMillis of 0 or less skips the check.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistState.STALE);
                return playlist;
            }
            playlist = loader.getPlaylist(Audioplayer_1610236800_1d08d0617f_PlaylistManager.this);
            setStatus(PlaylistState.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistState.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistState.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistState.ERROR_SAVING);
            broadcastError(filename, null /* playlistId */);
            return;
        }
        setStatus(PlaylistState.SAVING);
        // Saving puts a loader that wraps the playlist into the shared loader field; onDestroy
        // relies on the SAVING status to leave it running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(Audioplayer_1610236800_1d08d0617f_PlaylistManager.this, filename);
            setStatus(PlaylistState.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistState.ERROR_SAVING);
            broadcastError(filename, null /* playlistId */);
        }
    }

    /**
     * Reads the status stored by setStatus, so it works from any component even when the service
     * is not running, and gives UNKNOWN if no status was ever stored. A stored name that is not a
     * PlaylistState constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistState readStatus(ContextWrapper contextWrapper) {
        PlaylistState status = PlaylistState.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper
                        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistState.valueOf(preferences.getString("STATUS", PlaylistState.UNKNOWN.name()));
        return status;
    }

    private void saveStatus(String key, PlaylistState value) {
        SharedPreferences preferences =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously on the calling thread, so a readStatus call made
                // after this returns sees the new value.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistState value) {
        status = value;
        saveStatus("STATUS", value);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistState status = readStatus(contextWrapper);
        return (status == PlaylistState.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so while an expand runs
     * both isLoading and isSaving return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistState status = readStatus(contextWrapper);
        return (status == PlaylistState.LOADING || status == PlaylistState.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistState status = readStatus(contextWrapper);
        return (status == PlaylistState.SAVING || status == PlaylistState.EXPANDING);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist == null) return;
        Intent loaded = new Intent();
        loaded.setAction(MSG_PLAYLIST_LOADED);
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before the broadcast is sent, so a receiver that calls
        // getCurrentPlaylist gets this playlist.
        currentPlaylist = playlist;
        loaded.putExtra(EXTRA_FILENAME, filename);
        loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(loaded);
    }

    private void broadcastSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction(MSG_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(saved);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(MSG_PLAYLIST_EXPANDED);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(expandedIntent);
    }

    /**
     * Every error carries the current status name. The filename and playlist id are added only
     * when they are non-null, so receivers must allow for either extra to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(MSG_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) error.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(error);
    }
}
