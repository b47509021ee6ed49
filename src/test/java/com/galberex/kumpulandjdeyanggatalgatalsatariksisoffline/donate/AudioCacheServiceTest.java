/*
 * Exercises the audio cache service against a local HTTP server that answers every path with the
 * same bytes. Paths ending in ".html" are labelled as an HTML page and all others as Ogg audio.
 * Each test starts with the static map registry cleared, a new service bound through
 * ServiceRunner, and a recorder for the cache broadcasts. Downloads go in through onStartCommand
 * or enqueueDownload and are carried out by runner.run(). Results are read only after that run or
 * after the main looper is idled.
 */
package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Every action, broadcast and extra name in these tests is built by appending to this prefix.
	 */
	static final String NAME = "com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate.";
	static final String CACHE = NAME + "AudioCache.broadcast.";
	/**
	 * The body of every response; the first test compares the cached file against it byte for
	 * byte.
	 */
	static final byte[] AUDIO = "not really ogg, but served as audio".getBytes();

	private final Application context = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private ServiceRunner runner;
	private AudioCacheService service;
	private BroadcastRecorder broadcasts;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system pick a free port, and uri() reads the chosen port back from the
		// server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean html = exchange.getRequestURI().getPath().endsWith(".html");
			exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/ogg");
			// The length is always AUDIO.length, so the ".html" page carries the same bytes as a
			// track. Only the Content-Type differs, and the refusal test depends on that.
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(AUDIO);
			}
		});
		server.start();
		// Cleared before binding so the new service instance does not find a map registered by an
		// earlier test.
		emptyMapRegistry();
		runner = new ServiceRunner(context);
		service = runner.bindable(AudioCacheService.class);
		listen();
	}

	private void listen()
	{
		// Only local broadcasts with these six actions are recorded, in arrival order.
		broadcasts = BroadcastRecorder.listen(context, CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE",
				CACHE + "ERROR", CACHE + "DELETED", CACHE + "LOADED");
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	// As in a new process: no map is registered
	static void emptyMapRegistry() throws Exception
	{
		// Reflection reaches the private field; passing null as the target works because the field
		// is static.
		Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
		maps.setAccessible(true);
		maps.set(null, null);
	}

	private String uri(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void download(String uri)
	{
		// The service is called directly, and runner.run() then runs the services it started, so
		// the assertions that follow see a finished download.
		service.onStartCommand(new Intent(NAME + "AudioCache.action.DOWNLOAD").putExtra(NAME + "extra.FROM_URI", uri), 0, 1);
		runner.run();
	}

	@Test
	public void downloadIsCachedOnceAndAutoplays() throws Exception
	{
		String uri = uri("/music/song.ogg");
		download(uri);
		// The whole list must match, so any extra cache broadcast during a first download fails
		// here.
		assertEquals(Arrays.asList(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED"), broadcasts.actions());
		// The cached file is named after the URI's last path segment.
		String path = broadcasts.last().getStringExtra(NAME + "extra.TO_PATH");
		assertEquals("song.ogg", new File(path).getName());
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(uri));

		// A second request for a cached URI is answered with ALREADY_IN_CACHE, and the service
		// leaves the foreground.
		download(uri);
		assertEquals(CACHE + "ALREADY_IN_CACHE", broadcasts.last().getAction());
		assertTrue(shadowOf(service).isForegroundStopped());

		PendingIntent autoplay = PendingIntent.getActivity(context, 0, new Intent(context, Activity.class), PendingIntent.FLAG_IMMUTABLE);
		// A different URI with the same last segment must not overwrite the first file: "song.ogg"
		// becomes "song-1.ogg". The autoplay PendingIntent starts its activity once this download
		// ends.
		assertTrue(service.enqueueDownload(uri("/other/song.ogg"), false, true, autoplay));
		runner.run();
		assertEquals(Activity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
		assertEquals("song-1.ogg", new File(service.getFilePath(uri("/other/song.ogg"))).getName());
	}

	@Test
	public void refusedCancelledAndOfflineDownloads()
	{
		// A page served as text/html is refused. Its status becomes ERROR, and neither the target
		// file nor its ".part" file is left behind.
		String page = uri("/error.html");
		download(page);
		assertEquals(CACHE + "ERROR", broadcasts.last().getAction());
		assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(page).status);
		assertFalse(new File(service.getFilePath(page)).exists());
		assertFalse(new File(service.getFilePath(page) + ".part").exists());

		String song = uri("/cancelled.ogg");
		assertTrue(service.enqueueDownload(song, false, false, null));
		// Cancelled before the runner runs, so the download never starts and the status ends as
		// CANCELLED.
		service.cancelDownload(song);
		runner.run();
		assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(song).status);
		assertFalse(new File(service.getFilePath(song)).exists());

		ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, enqueueDownload returns false and starts no service.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(service.enqueueDownload(uri("/offline.ogg"), false, false, null));
		assertNull(shadowOf(context).getNextStartedService());
	}

	@Test
	public void deleteRemovesTheCachedFile()
	{
		String uri = uri("/gone.ogg");
		download(uri);
		String path = service.getFilePath(uri);
		// A delete needs only the main looper idled, not the runner, before its DELETED broadcast
		// can be read.
		service.onStartCommand(new Intent(NAME + "AudioCache.action.DELETE").putExtra(NAME + "extra.FROM_URI", uri), 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CACHE + "DELETED", broadcasts.last().getAction());
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
	}

	@Test
	public void cacheFilesAreSavedSelectedMergedAndUpdated() throws Exception
	{
		String first = uri("/first.ogg");
		// "one" is made the current file before the download, so SAVE_CACHE writes that entry into
		// a file of that name in the app's files directory.
		service.selectFile("one");
		runner.run();
		download(first);
		service.onStartCommand(new Intent(NAME + "AudioCache.action.SAVE_CACHE"), 0, 2);
		runner.run();
		assertTrue(context.getFileStreamPath("one").exists());

		// A new process: a new service instance and no registered map
		emptyMapRegistry();
		runner = new ServiceRunner(context);
		service = runner.bindable(AudioCacheService.class);
		listen();
		service.selectFile("one");
		runner.run();
		// In an empty registry, selecting a saved file reads it back and broadcasts LOADED.
		assertEquals(CACHE + "LOADED", broadcasts.last().getAction());
		assertTrue(service.isCached(first));
		assertTrue(new File(service.getFilePath(first)).exists());

		AudioCacheMap other = new AudioCacheMap(8, null);
		other.setItemPath(uri("/second.ogg"), "/music/second.ogg");
		other.setItemFlag(uri("/second.ogg"), true);
		other.write(context, "two");
		// Merging keeps the entries already loaded ("first") and adds those of "two". The test
		// expects the file "two" to be gone afterwards.
		service.loadAndMerge("two");
		runner.run();
		assertTrue(service.isCached(uri("/second.ogg")));
		assertTrue(service.isCached(first));
		assertFalse(context.getFileStreamPath("two").exists());

		// A download for "one" that ends while "three" is current
		String third = uri("/third.ogg");
		assertTrue(service.enqueueDownload(third, false, false, null));
		service.selectFile("three");
		runner.run();
		// The entry lands in the map of "one", which was current when the download was queued, not
		// in "three".
		assertFalse(service.isLoaded(third));
		assertTrue(AudioCacheMap.read(context, "one").isCached(third));
	}

	@Test
	public void mapPastCapacityDeletesTheLeastRecentlyUsedFile() throws Exception
	{
		new ServiceRunner(context);
		List<String> reports = new ArrayList<String>();
		// The capacity is 2, so the third path set pushes one entry out. The listener reports each
		// removal as "uri deleted".
		AudioCacheMap map = new AudioCacheMap(2, (fromUri, path, deleted) -> reports.add(fromUri + " " + deleted));
		File[] files = new File[3];
		for (int i = 0; i < 3; i++)
		{
			files[i] = new File(context.getFilesDir(), "track" + i);
			assertTrue(files[i].createNewFile());
			map.setItemPath("uri" + i, files[i].getPath());
			map.setItemFlag("uri" + i, true);
			// uri0 is used again before uri2 comes in, so uri1 is the least recently used
			if (i == 1)
				map.getItem("uri0");
		}
		// The report and the file deletion are checked only after the main looper has run.
		shadowOf(Looper.getMainLooper()).idle();
		// The report is uri1 alone: getItem("uri0") at i == 1 made uri0 more recent than uri1.
		assertEquals(Arrays.asList("uri1 true"), reports);
		assertFalse(files[1].exists());
		assertTrue(files[0].exists() && files[2].exists());
		assertFalse(map.isLoaded("uri1"));
		assertNotNull(map.getItem("uri0").path);
	}
}
