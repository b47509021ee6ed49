/*
 * Tests the playlist service by calling onHandleIntent directly with SAVE, LOAD, EXPAND and CANCEL
 * intents, then reading the broadcasts it sends and the status it stores. The current playlist is
 * static and shared by the service and the tests. setUp clears it, and each test sets or clears it
 * to decide what a save writes and whether a load must read the file. The last test shows that the
 * status is a name stored under "STATUS" in shared preferences. expandIntent and assertAppTracks
 * are also used by ModulePlaylistManagersTest.
 */
package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Actions and broadcasts that have no constant are built from this prefix.
	 */
	static final String PREFIX = PlaylistManager.getActionPrefix();
	static final String ERROR = PREFIX + "broadcast.ERROR";
	static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	private final Application context = RuntimeEnvironment.getApplication();
	private PlaylistManager service;
	private BroadcastRecorder broadcasts;

	@Before
	public void setUp()
	{
		PlaylistManager.setCurrentPlaylist(null);
		service = Robolectric.setupService(PlaylistManager.class);
		broadcasts = BroadcastRecorder.listen(context, PlaylistManager.PLAYLIST_LOADED, PlaylistManager.PLAYLIST_NOT_LOADED,
				PlaylistManager.PLAYLIST_EXPANDED, PLAYLIST_SAVED, ERROR);
	}

	/**
	 * An intent carrying only an action and the file name extra.
	 */
	private static Intent intent(String action, String fileName)
	{
		return new Intent(action).putExtra(PlaylistManager.EXTRA_FILENAME, fileName);
	}

	// EXPAND with the app's four arrays, as the player screen sends it
	static Intent expandIntent(String action, String fileName)
	{
		// SAVE_AFTER_EXPANDING makes an expand also save, so EXPANDED is followed by SAVED.
		return intent(action, fileName)
				.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
				.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
				.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
				.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
	}

	// The loaded playlist holds the app's tracks, in the arrays' order
	static void assertAppTracks(Context context, Playlist playlist)
	{
		// Each track's id and type must match the arrays; only the first track's title and
		// description are compared.
		String[] files = context.getResources().getStringArray(R.array.playlist_files);
		String[] types = context.getResources().getStringArray(R.array.playlist_track_types);
		assertEquals(files.length, playlist.tracks.size());
		for (int i = 0; i < files.length; i++)
		{
			assertEquals(files[i], playlist.tracks.get(i).trackId);
			assertEquals(types[i], playlist.tracks.get(i).type);
		}
		assertEquals(context.getResources().getStringArray(R.array.playlist_titles)[0], playlist.tracks.get(0).title);
		assertEquals(context.getResources().getStringArray(R.array.playlist_descriptions)[0], playlist.tracks.get(0).description);
	}

	@Test
	public void savedPlaylistLoadsBackWhole()
	{
		Playlist playlist = new Playlist("mix", "Mix");
		// Every header field is set so the reload can show that each one is kept.
		playlist.creator = "creator";
		playlist.location = "location";
		playlist.info = "info";
		playlist.image = "image";
		playlist.tracks.add(new AudioItem("a.wav", "A", "first", "asset"));
		playlist.tracks.add(new AudioItem("http://host/b.ogg", "B", "second", "url"));
		PlaylistManager.setCurrentPlaylist(playlist);
		// SAVE writes the current playlist, and clearing it afterwards means LOAD's result can
		// only come from the file.
		service.onHandleIntent(intent(PREFIX + "action.SAVE", "mix.json"));
		PlaylistManager.setCurrentPlaylist(null);

		service.onHandleIntent(PlaylistManager.createLoadIntent(context, "mix.json"));

		assertEquals(Arrays.asList(PLAYLIST_SAVED, PlaylistManager.PLAYLIST_LOADED), broadcasts.actions());
		// A file just saved loads with status FRESH.
		assertEquals(PlaylistState.FRESH, PlaylistManager.getStatus(context));
		Playlist loaded = PlaylistManager.getCurrentPlaylist();
		assertEquals(Arrays.asList("mix", "Mix", "creator", "location", "info", "image"),
				Arrays.asList(loaded.id, loaded.title, loaded.creator, loaded.location, loaded.info, loaded.image));
		assertEquals(2, loaded.tracks.size());
		AudioItem track = loaded.tracks.get(1);
		assertEquals(Arrays.asList("http://host/b.ogg", "B", "second", "url"),
				Arrays.asList(track.trackId, track.title, track.description, track.type));
	}

	@Test
	public void defaultAgeRefusesAStaleFileAndAMissingOneIsNotFound() throws Exception
	{
		PlaylistManager.setCurrentPlaylist(new Playlist("old", "Old"));
		service.onHandleIntent(intent(PREFIX + "action.SAVE", "old.json"));
		File file = context.getFileStreamPath("old.json");
		// Backdated two days (2 × 86,400,000 ms); the default age refuses it with STALE and a
		// NOT_LOADED broadcast.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));

		service.onHandleIntent(intent(PREFIX + "action.LOAD", "old.json"));
		Intent notLoaded = broadcasts.last();
		assertEquals(PlaylistManager.PLAYLIST_NOT_LOADED, notLoaded.getAction());
		assertEquals(PlaylistState.STALE, PlaylistManager.getStatus(context));

		// A file that does not exist also gives NOT_LOADED, but with status NOT_FOUND.
		service.onHandleIntent(PlaylistManager.createLoadIntent(context, "missing.json"));
		assertEquals(PlaylistManager.PLAYLIST_NOT_LOADED, broadcasts.last().getAction());
		assertEquals(PlaylistState.NOT_FOUND, PlaylistManager.getStatus(context));
	}

	@Test
	public void malformedFileIsAnErrorLoading() throws Exception
	{
		// A file that exists but is not a playlist gives ERROR_LOADING rather than NOT_FOUND.
		java.io.FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
		out.write("not a playlist".getBytes("UTF-8"));
		out.close();
		service.onHandleIntent(PlaylistManager.createLoadIntent(context, "bad.json"));
		assertEquals(PlaylistManager.PLAYLIST_NOT_LOADED, broadcasts.last().getAction());
		assertEquals(PlaylistState.ERROR_LOADING, PlaylistManager.getStatus(context));
	}

	@Test
	public void errorsOfEmptyNameMissingPlaylistAndNothingToSave()
	{
		// An empty file name is reported through the ERROR broadcast, not NOT_LOADED.
		service.onHandleIntent(PlaylistManager.createLoadIntent(context, ""));
		assertEquals(ERROR, broadcasts.last().getAction());
		assertEquals(PlaylistState.ERROR_LOADING, PlaylistManager.getStatus(context));

		// setUp cleared the current playlist, so EXPAND has nothing to fill and ends in
		// ERROR_EXPANDING.
		service.onHandleIntent(expandIntent(PlaylistManager.ACTION_EXPAND, "x.json"));
		assertEquals(ERROR, broadcasts.last().getAction());
		assertEquals(PlaylistState.ERROR_EXPANDING, PlaylistManager.getStatus(context));

		// SAVE with no current playlist fails with ERROR_SAVING and writes no file.
		service.onHandleIntent(intent(PREFIX + "action.SAVE", "x.json"));
		assertEquals(ERROR, broadcasts.last().getAction());
		assertEquals(PlaylistState.ERROR_SAVING, PlaylistManager.getStatus(context));
		assertFalse(context.getFileStreamPath("x.json").exists());
	}

	@Test
	public void expandBuildsTheAppTracksAndSavesThem()
	{
		PlaylistManager.setCurrentPlaylist(new Playlist("app", "App"));
		service.onHandleIntent(expandIntent(PlaylistManager.ACTION_EXPAND, "app.json"));
		assertEquals(Arrays.asList(PlaylistManager.PLAYLIST_EXPANDED, PLAYLIST_SAVED), broadcasts.actions());
		// Expanding with save leaves status SAVED, while the load that follows gives FRESH.
		assertEquals(PlaylistState.SAVED, PlaylistManager.getStatus(context));

		PlaylistManager.setCurrentPlaylist(null);
		service.onHandleIntent(PlaylistManager.createLoadIntent(context, "app.json"));
		Playlist loaded = PlaylistManager.getCurrentPlaylist();
		assertEquals("app", loaded.id);
		assertAppTracks(context, loaded);
	}

	@Test
	public void loadAfterCancelIsCancelled()
	{
		// CANCEL goes through onStartCommand. The next load is then cancelled: it sends only
		// ERROR, sets CANCELLED_LOADING and leaves no current playlist.
		service.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		service.onHandleIntent(PlaylistManager.createLoadIntent(context, "any.json"));
		assertEquals(Collections.singletonList(ERROR), broadcasts.actions());
		assertEquals(PlaylistState.CANCELLED_LOADING, PlaylistManager.getStatus(context));
		assertNull(PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void statusHelpersReadTheStoredStatus()
	{
		// With nothing stored yet, the status is UNKNOWN.
		assertEquals(PlaylistState.UNKNOWN, PlaylistManager.getStatus(context));
		boolean[][] expected = {
				// isExpanding, isLoadingOrExpanding, isSavingOrExpanding
				{true, true, true}, {false, true, false}, {false, false, true}, {false, false, false}};
		PlaylistState[] states = {PlaylistState.EXPANDING, PlaylistState.LOADING, PlaylistState.SAVING, PlaylistState.SAVED};
		for (int i = 0; i < states.length; i++)
		{
			// Writes each state name straight into the service's preferences file. EXPANDING
			// counts for all three helpers, LOADING and SAVING each count only for their own
			// helper, and SAVED counts for none.
			context.getSharedPreferences("com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.Audioplayer_1610236797_88cbeb7ea9.PlaylistManager",
					Context.MODE_PRIVATE).edit().putString("STATUS", states[i].name()).commit();
			// The state name is the assertion message, so a failure names the state that broke.
			assertArrayEquals(states[i].name(), expected[i], new boolean[] {PlaylistManager.isExpanding(context),
					PlaylistManager.isLoadingOrExpanding(context), PlaylistManager.isSavingOrExpanding(context)});
		}
	}
}
