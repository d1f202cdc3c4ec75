/*
 * Checks the audio cache service together with the helper services it starts (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater) against a real HTTP server on the
 * loopback address. Each test gets a new server and a new service, and both are torn down
 * afterwards. A test first sends the service an intent, then drives the started helper through
 * Broadcasts, and finally checks three things: the broadcasts received, the item state in the
 * service's cache map, and the files on disk.
 */
package com.ObvoVio.tamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheHelpersTest
{
	/**
	 * Served as the body of every audio response, so a downloaded file can be compared byte for
	 * byte.
	 */
	private static final byte[] AUDIO = new byte[100_000];

	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void start() throws Exception
	{
		// The cast wraps every 256 bytes, so index 300 holds 44. Refilling before each test always
		// yields the same content.
		for (int i = 0; i < AUDIO.length; i++)
		{
			AUDIO[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port, and url() reads it back, so parallel runs do
		// not clash.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			// A path ending in ".html" gets a small HTML page as text/html. Every other path gets
			// AUDIO as audio/mpeg.
			final boolean page = exchange.getRequestURI().getPath().endsWith(".html");
			final byte[] body = page ? "<html></html>".getBytes(StandardCharsets.UTF_8) : AUDIO;
			exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
			// A path starting with "/missing" is answered with 404 but still carries a body, so
			// the error must come from the status alone.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		// create() runs onCreate, so the service is ready to take onStartCommand calls directly.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void stop()
	{
		controller.destroy();
		server.stop(0);
	}

	/**
	 * The port is read at call time because the server picks it on start.
	 */
	private String url(final String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void download(final String url)
	{
		// Calls onStartCommand directly with start id 1 instead of going through the system.
		service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 1);
	}

	/**
	 * Saves the service's current cache map under fileName in the app's files directory.
	 */
	private void save(final String fileName) throws Exception
	{
		service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, fileName), 0, 1);
		Broadcasts.runStarted(AudioCacheSaver.class);
	}

	@Test
	public void downloadsIntoTheCache() throws Exception
	{
		// Only these four actions are recorded, so the list checked below shows their exact order.
		final Broadcasts broadcasts = new Broadcasts(AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
				AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_ERROR);
		for (final String url : List.of(url("/a.mp3"), url("/b.mp3")))
		{
			download(url);
			Broadcasts.runStarted(FileDownloader.class);
			assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
			assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
			assertTrue(service.isItemReady(url));
		}
		// Each URL gives one DOWNLOADING and one DOWNLOADED broadcast, with no error and no
		// already-in-cache broadcast.
		assertEquals(List.of(AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
				AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED), broadcasts.actions());

		// A second request for a.mp3 runs no downloader and must answer with ALREADY_IN_CACHE for
		// that URL.
		download(url("/a.mp3"));
		assertEquals(url("/a.mp3"), broadcasts.last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_FROM_URI));

		// The server answers 200 here, so the rejection rests on the text/html content type. The
		// item ends in ERROR and leaves no file behind.
		final String page = url("/page.html");
		download(page);
		Broadcasts.runStarted(FileDownloader.class);
		assertTrue(broadcasts.last(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
		assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
		assertFalse(new File(service.getItemPath(page)).exists());
	}

	@Test
	public void failedOrCancelledDownloadsLeaveNoFile() throws Exception
	{
		// "/missing.mp3" gets a 404, and the error text is expected to name that status.
		final Broadcasts broadcasts = new Broadcasts(AudioCacheService.BROADCAST_ERROR);
		final String missing = url("/missing.mp3");
		download(missing);
		Broadcasts.runStarted(FileDownloader.class);
		assertTrue(broadcasts.last(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE).contains("404"));
		assertEquals(CacheItem.Status.ERROR, service.getCacheItem(missing).status);
		assertFalse(new File(service.getItemPath(missing)).exists());

		// The downloader is created and destroyed before its handler runs, and the result must
		// then be CANCELLED with no file left.
		final String url = url("/cancelled.mp3");
		download(url);
		final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().destroy().get();
		downloader.onHandleIntent(intent);
		// Lets the work that follows the cancelled handler finish before the checks.
		Broadcasts.idle();
		assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);
		assertFalse(new File(service.getItemPath(url)).exists());
	}

	@Test
	public void savesAndLoadsTheCache() throws Exception
	{
		final Broadcasts broadcasts = new Broadcasts(AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ERROR);
		// The x.test host is never contacted; the QUEUED item only gives the saved file some
		// content.
		service.setItemStatus("http://x.test/a.mp3", CacheItem.Status.QUEUED);
		save("saved.cache");
		assertEquals("saved.cache", broadcasts.last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertTrue(service.getFileStreamPath("saved.cache").exists());

		// Nothing has changed since the save above, so ONLY_IF_CHANGED must start no saver at all.
		service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "saved.cache")
				.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 2);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// The new service created below must get the QUEUED item back from the file through
		// AudioCacheLoader, as the LOADED broadcast and the restored status show.
		AudioCacheService.registerCacheMap("saved.cache", null);
		controller.destroy();
		controller = Robolectric.buildService(AudioCacheService.class).create();
		final AudioCacheService fresh = controller.get();
		fresh.switchCache("saved.cache", false);
		Broadcasts.runStarted(AudioCacheLoader.class);
		assertEquals("saved.cache", broadcasts.last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertEquals(CacheItem.Status.QUEUED, fresh.getCacheItem("http://x.test/a.mp3").status);

		// Loading a file that was never written is expected to end in an ERROR broadcast.
		fresh.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "missing.cache"), 0, 1);
		Broadcasts.runStarted(AudioCacheLoader.class);
		broadcasts.last(AudioCacheService.BROADCAST_ERROR);
	}

	@Test
	public void mergesAndDeletesASecondCacheFile() throws Exception
	{
		final Broadcasts broadcasts = new Broadcasts(AudioCacheService.BROADCAST_LOADED);
		// second.cache is written holding only second.mp3, and then first.cache becomes the
		// current map holding only first.mp3.
		service.setItemStatus("http://x.test/second.mp3", CacheItem.Status.QUEUED);
		save("second.cache");
		AudioCacheService.registerCacheMap("second.cache", null);
		AudioCacheService.registerCacheMap("first.cache", new AudioCacheMap(16, null));
		service.switchCache("first.cache", false);
		service.setItemStatus("http://x.test/first.mp3", CacheItem.Status.QUEUED);

		// The loader is started directly with MERGE_AND_DELETE. Afterwards the current map must
		// hold the items of both files.
		service.startService(new Intent(service, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "second.cache")
				.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true));
		Broadcasts.runStarted(AudioCacheLoader.class);

		assertEquals("second.cache", broadcasts.last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertTrue(service.containsItem("http://x.test/first.mp3"));
		assertTrue(service.containsItem("http://x.test/second.mp3"));
		// The deletion of second.cache can come after the LOADED broadcast, so the test waits
		// until the file is gone.
		Broadcasts.idleUntil(() -> !service.getFileStreamPath("second.cache").exists());
	}

	@Test
	public void recordsADownloadForAnEarlierCacheFile() throws Exception
	{
		final Broadcasts broadcasts = new Broadcasts(AudioCacheService.BROADCAST_DOWNLOADED);
		final String url = url("/late.mp3");
		// early.cache is current when the download is requested. The switch to later.cache comes
		// before FileDownloader runs.
		AudioCacheService.registerCacheMap("early.cache", new AudioCacheMap(16, null));
		service.switchCache("early.cache", false);
		download(url);
		final String path = service.getItemPath(url);
		AudioCacheService.registerCacheMap("later.cache", new AudioCacheMap(16, null));
		service.switchCache("later.cache", false);

		Broadcasts.runStarted(FileDownloader.class);
		Broadcasts.runStarted(AudioCacheUpdater.class);

		assertEquals(url, broadcasts.last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		// Reading early.cache back from disk shows the finished download recorded in the file that
		// was current when it started, with the same path, while the current map (later.cache)
		// never gains the URL.
		final AudioCacheMap early = new AudioCacheMap(16, null);
		try (FileInputStream in = new FileInputStream(service.getFileStreamPath("early.cache")))
		{
			early.read(in);
		}
		assertTrue(early.isItemReady(url));
		assertEquals(CacheItem.Status.DOWNLOADED, early.getItem(url).status);
		assertEquals(path, early.getItemPath(url));
		assertFalse(service.containsItem(url));
	}
}
