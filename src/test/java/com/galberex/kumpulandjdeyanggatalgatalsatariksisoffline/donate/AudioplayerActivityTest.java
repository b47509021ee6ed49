/*
 * Launches the player screen through AppLauncher, taps and long-presses tracks in the grid, and
 * checks playback, failed tracks, queued downloads and the details dialog. setUp clears the static
 * current playlist and AudioService.player, so no test sees the previous test's playlist or
 * player. It also creates the ServiceRunner that launch needs. The result of each tap is read only
 * after the main looper is idled or the runner has run.
 */
package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest
{
	/**
	 * A URL track id that the test never fetches; it only checks that a tap queues the download.
	 */
	private static final String EVENING = "https://audio.example/tracks/evening.ogg";

	private final Application context = RuntimeEnvironment.getApplication();
	private ServiceRunner runner;

	@Before
	public void setUp()
	{
		PlaylistManager.setCurrentPlaylist(null);
		AudioService.player = null;
		runner = new ServiceRunner(context);
	}

	private static View track(Activity activity, int position)
	{
		return ((RecyclerView)activity.findViewById(R.id.tracks)).getChildAt(position);
	}

	private static List<String> shownTitles(Activity activity)
	{
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < ((RecyclerView)activity.findViewById(R.id.tracks)).getChildCount(); i++)
			titles.add(AppLauncher.texts(track(activity, i)).get(0));
		return titles;
	}

	// The texts of the details that dialog 2 shows
	private static List<String> detailsShown()
	{
		// Reads the dialog opened last; the details are the title view and its siblings, found
		// through the title's parent.
		return AppLauncher.texts((View)ShadowDialog.getLatestDialog().findViewById(R.id.detail_title).getParent());
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstStartExpandsTheTrackListAndASecondLoadsTheSavedFile() throws Exception
	{
		List<String> appTitles = Arrays.asList(context.getResources().getStringArray(R.array.playlist_titles));
		// With no saved file, the first launch builds the track list from the app's arrays and
		// saves it to PLAYLIST_FILE.
		assertEquals(appTitles, shownTitles(AppLauncher.launch(runner)));
		assertTrue(context.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE).exists());

		// The static playlist is cleared and a new runner made, so the second launch reads the
		// file saved by the first and reports FRESH.
		PlaylistManager.setCurrentPlaylist(null);
		runner = new ServiceRunner(context);
		assertEquals(appTitles, shownTitles(AppLauncher.launch(runner)));
		assertEquals(PlaylistState.FRESH, PlaylistManager.getStatus(context));
	}

	@Test
	public void tapsPlayAnAssetKeepAMissingFileAsFailedAndDownloadAUrlTrack() throws Exception
	{
		Playlist playlist = new Playlist("test", "Test");
		playlist.tracks.add(new AudioItem("tone_440.wav", "Tone", "", AudioItem.TYPE_ASSET));
		playlist.tracks.add(new AudioItem("missing.wav", "Missing", "", AudioItem.TYPE_ASSET));
		playlist.tracks.add(new AudioItem(EVENING, "Evening", "", AudioItem.TYPE_URL));
		new Playlist.PlaylistLoader(playlist).save(context, AudioplayerActivity.PLAYLIST_FILE);
		AudioplayerActivity activity = (AudioplayerActivity)AppLauncher.launch(runner);

		// The missing asset leaves no player, and its id is kept as failedTrackId.
		track(activity, 1).performClick();
		idle();
		assertEquals("missing.wav", activity.failedTrackId);
		assertNull(AudioService.player);

		track(activity, 0).performClick();
		idle();
		MediaPlayer playing = AudioService.player;
		assertTrue(playing.isPlaying());
		// The playlist that playback belongs to is replaced by a newly loaded one: playback ends
		context.startService(PlaylistManager.createLoadIntent(context, AudioplayerActivity.PLAYLIST_FILE));
		runner.run();
		assertNull(AudioService.player);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());

		// A URL track is queued in the cache service and starts FileDownloader, and failedTrackId
		// keeps its earlier value.
		track(activity, 2).performClick();
		assertEquals(CacheItem.CacheStatus.QUEUED, runner.service(AudioCacheService.class).getItem(EVENING).status);
		assertEquals(FileDownloader.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
		assertEquals("missing.wav", activity.failedTrackId);
	}

	@Test
	public void detailsShowTheTrackInfoOnlyTheTitleOrAToast() throws Exception
	{
		// The first asset gets an artist and a genre but no album, so "Album: " is shown empty.
		// The second throws when read, which must end in a toast rather than a dialog.
		ShadowMediaMetadataRetriever.addMetadata(AppLauncher.assetSource(context, "tone_440.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(AppLauncher.assetSource(context, "tone_440.wav"), MediaMetadataRetriever.METADATA_KEY_GENRE, "Test");
		ShadowMediaMetadataRetriever.addException(AppLauncher.assetSource(context, "tone_660.wav"), new IllegalArgumentException("unreadable"));
		Activity activity = AppLauncher.launch(runner);

		track(activity, 0).performLongClick();
		idle();
		assertEquals(Arrays.asList("Tone A", "Artist: The Band", "Album: ", "Genre: Test"),
				detailsShown());

		// No track info is read for this track, so TrackInfoListener clears the three fields and
		// only the title is filled.
		track(activity, 3).performLongClick();
		idle();
		assertEquals(Arrays.asList("Evening", "Artist: ", "Album: ", "Genre: "),
				detailsShown());

		// This long press must show the toast instead of a details dialog.
		track(activity, 1).performLongClick();
		idle();
		assertEquals(context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
