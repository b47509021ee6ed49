/*
 * Runs one expand, save and load sequence against two other playlist manager classes that name
 * their actions and broadcasts differently. One uses constants and the other a prefix from
 * getNamePrefix. Each test sets an empty current playlist and sends EXPAND with the app's arrays,
 * which also saves it. It then clears the static playlist and sends LOAD for the same file. The
 * test expects the three broadcasts in order, status FRESH and the app's tracks.
 */
package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The playlist services of the two other player modules, each through its own names.
 */
@RunWith(RobolectricTestRunner.class)
public class ModulePlaylistManagersTest
{
	private final Application context = RuntimeEnvironment.getApplication();

	@Test
	public void module1610236800ExpandsSavesAndLoads()
	{
		// onHandleIntent is then called directly on this instance, so each step finishes before
		// the next line runs.
		Audioplayer_1610236800_1d08d0617f_PlaylistManager service = Robolectric.setupService(Audioplayer_1610236800_1d08d0617f_PlaylistManager.class);
		BroadcastRecorder broadcasts = BroadcastRecorder.listen(context, Audioplayer_1610236800_1d08d0617f_PlaylistManager.MSG_PLAYLIST_EXPANDED,
				Audioplayer_1610236800_1d08d0617f_PlaylistManager.MSG_PLAYLIST_SAVED, Audioplayer_1610236800_1d08d0617f_PlaylistManager.MSG_PLAYLIST_LOADED);
		Audioplayer_1610236800_1d08d0617f_PlaylistManager.setCurrentPlaylist(new Playlist("m0", "Module"));

		service.onHandleIntent(PlaylistManagerTest.expandIntent(Audioplayer_1610236800_1d08d0617f_PlaylistManager.ACTION_EXPAND, "m0.json"));
		// Cleared so the load must read the file instead of keeping the expanded playlist in
		// memory.
		Audioplayer_1610236800_1d08d0617f_PlaylistManager.setCurrentPlaylist(null);
		service.onHandleIntent(Audioplayer_1610236800_1d08d0617f_PlaylistManager.createLoadIntent(context, "m0.json"));

		assertEquals(Arrays.asList(Audioplayer_1610236800_1d08d0617f_PlaylistManager.MSG_PLAYLIST_EXPANDED,
				Audioplayer_1610236800_1d08d0617f_PlaylistManager.MSG_PLAYLIST_SAVED,
				Audioplayer_1610236800_1d08d0617f_PlaylistManager.MSG_PLAYLIST_LOADED), broadcasts.actions());
		assertEquals(PlaylistState.FRESH, Audioplayer_1610236800_1d08d0617f_PlaylistManager.readStatus(context));
		PlaylistManagerTest.assertAppTracks(context, Audioplayer_1610236800_1d08d0617f_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void module1610236804ExpandsSavesAndLoads()
	{
		// Broadcast and action names for this class are built from its prefix.
		String prefix = Audioplayer_1610236804_1d9146df3c_PlaylistManager.getNamePrefix();
		Audioplayer_1610236804_1d9146df3c_PlaylistManager service = Robolectric.setupService(Audioplayer_1610236804_1d9146df3c_PlaylistManager.class);
		BroadcastRecorder broadcasts = BroadcastRecorder.listen(context, prefix + "broadcast.PLAYLIST_EXPANDED",
				prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_LOADED");
		Audioplayer_1610236804_1d9146df3c_PlaylistManager.setCurrentPlaylist(new Playlist("m4", "Module"));

		service.onHandleIntent(PlaylistManagerTest.expandIntent(prefix + "action.EXPAND", "m4.json"));
		Audioplayer_1610236804_1d9146df3c_PlaylistManager.setCurrentPlaylist(null);
		service.onHandleIntent(Audioplayer_1610236804_1d9146df3c_PlaylistManager.getLoadIntent(context, "m4.json"));

		assertEquals(Arrays.asList(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED",
				prefix + "broadcast.PLAYLIST_LOADED"), broadcasts.actions());
		// This class exposes its status through getStatus, while the other one uses readStatus.
		assertEquals(PlaylistState.FRESH, Audioplayer_1610236804_1d9146df3c_PlaylistManager.getStatus(context));
		PlaylistManagerTest.assertAppTracks(context, Audioplayer_1610236804_1d9146df3c_PlaylistManager.getCurrentPlaylist());
	}
}
