/*
 * Tests AudioCacheService inside Robolectric, using a service created fresh for each test. The
 * three tests cover the methods a bound client calls on the service, including the status listener
 * and change broadcasts; the delete action, which removes the file and resets the item; and
 * eviction from a small registered cache map, which deletes the evicted item's file.
 */
package com.ObvoVio.tamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String URL = "http://example.test/audio/a.mp3";

	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void createService()
	{
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void destroyService()
	{
		controller.destroy();
	}

	/**
	 * Writes a one-byte file under the service's cache path, creating the folders it needs, so
	 * that a deletion can be seen on disk.
	 */
	private File cachedFile(final String name) throws IOException
	{
		final File file = new File(service.getCachePath(), name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(1);
		}
		return file;
	}

	@Test
	public void boundClientReadsAndSetsItems()
	{
		final Broadcasts broadcasts = new Broadcasts(AudioCacheService.BROADCAST_STATUS_CHANGE);
		// onBind returns a ServiceBinder, whose getService gives back this same service instance.
		final AudioCacheService bound = (AudioCacheService) ((ServiceBinder<?>) service.onBind(new Intent())).getService();
		final List<String> heard = new ArrayList<>();
		bound.setStatusListener((url, status) -> heard.add(url + " " + status));

		bound.setItemStatus(URL, CacheItem.Status.QUEUED);
		// Setting QUEUED a second time must cause no second listener call and no second broadcast.
		// That is why only two entries and two broadcasts are expected in the end.
		bound.setItemStatus(URL, CacheItem.Status.QUEUED);
		assertFalse(bound.isItemReady(URL));
		bound.setItemFlag(URL, true);
		// The item is ready only once it is flagged and DOWNLOADED.
		bound.setItemStatus(URL, CacheItem.Status.DOWNLOADED);

		assertTrue(bound.isItemReady(URL));
		assertEquals(CacheItem.Status.DOWNLOADED, bound.getCacheItem(URL).status);
		// An item whose path was never set reports an empty path.
		assertEquals("", bound.getItemPath(URL));
		assertFalse(bound.containsItem("http://example.test/other.mp3"));
		assertEquals(Arrays.asList(URL + " QUEUED", URL + " DOWNLOADED"), heard);
		assertEquals(2, broadcasts.actions().size());
		assertEquals("DOWNLOADED", broadcasts.last(AudioCacheService.BROADCAST_STATUS_CHANGE).getStringExtra(AudioCacheService.EXTRA_STATUS));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception
	{
		final Broadcasts broadcasts = new Broadcasts(AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR);
		final File file = cachedFile("a.mp3");
		// Sets the path through the service's cache field, so that the delete action below has a
		// real file to remove.
		service.cache.setItemPath(URL, file.getAbsolutePath());
		service.setItemFlag(URL, true);
		service.setItemStatus(URL, CacheItem.Status.DOWNLOADED);

		service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, URL), 0, 1);
		// Waits until any tracked broadcast arrives.
		Broadcasts.idleUntil(() -> !broadcasts.received.isEmpty());

		final Intent deleted = broadcasts.last(AudioCacheService.BROADCAST_DELETED);
		assertEquals(URL, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(file.getAbsolutePath(), deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(file.exists());
		// The item stays in the map, reset to READY with its flag cleared.
		assertEquals(CacheItem.Status.READY, service.getCacheItem(URL).status);
		assertFalse(service.getCacheItem(URL).flag);

		// Deleting a URL that is not in the cache sends no broadcast, so the count stays at 1.
		service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, "http://example.test/none.mp3"), 0, 2);
		assertEquals(1, broadcasts.actions().size());
	}

	@Test
	public void evictionDeletesTheEldestFile() throws Exception
	{
		final Broadcasts broadcasts = new Broadcasts(AudioCacheService.BROADCAST_DELETED);
		final AudioCacheMap small = new AudioCacheMap(2, null);
		// assertSame shows that switchCache uses the registered instance itself. Its capacity of 2
		// makes the third item evict the first.
		AudioCacheService.registerCacheMap("evict.cache", small);
		service.switchCache("evict.cache", false);
		assertSame(small, service.cache);
		final File file = cachedFile("eldest.mp3");
		// Setting the path adds URL as the eldest entry. Adding b and c then evicts it, which
		// deletes eldest.mp3 and broadcasts DELETED for URL.
		small.setItemPath(URL, file.getAbsolutePath());

		service.setItemStatus("http://example.test/b.mp3", CacheItem.Status.QUEUED);
		service.setItemStatus("http://example.test/c.mp3", CacheItem.Status.QUEUED);

		final Intent deleted = broadcasts.last(AudioCacheService.BROADCAST_DELETED);
		assertEquals(URL, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertFalse(file.exists());
		assertFalse(service.containsItem(URL));
	}
}
