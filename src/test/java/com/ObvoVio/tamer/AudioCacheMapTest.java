/*
 * Tests AudioCacheMap on its own, without a service. The four tests cover least-recently-used
 * eviction and its listener, the choice of file paths for new items, which entry wins when two
 * maps are merged, and a write then read round trip, including a stream that is rejected.
 */
package com.ObvoVio.tamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
	/**
	 * Serialises a map to bytes, so two maps can be compared byte for byte.
	 */
	private static byte[] written(final AudioCacheMap map) throws IOException
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		map.write(out);
		return out.toByteArray();
	}

	@Test
	public void evictsTheLeastRecentlyUsedItem()
	{
		final List<String> evicted = new ArrayList<>();
		// Capacity is 2. Adding a and b, then reading a, makes b the eldest. Adding c then evicts
		// b, and the listener hears "b true".
		final AudioCacheMap map = new AudioCacheMap(2, (url, path, success) -> evicted.add(url + " " + success));
		map.setItemStatus("a", CacheItem.Status.QUEUED);
		map.setItemStatus("b", CacheItem.Status.QUEUED);
		map.getItem("a");
		map.setItemStatus("c", CacheItem.Status.QUEUED);

		assertEquals(List.of("b true"), evicted);
		assertTrue(map.containsItem("a"));
		assertFalse(map.containsItem("b"));
	}

	@Test
	public void createItemPathNeverHandsOutATakenPath() throws IOException
	{
		final AudioCacheMap map = new AudioCacheMap(8, null);
		final String first = map.createItemPath("http://one.test/x/a.mp3?v=1");
		assertEquals(new File(map.getCachePath(), "a.mp3").getAbsolutePath(), first);
		map.setItemPath("http://one.test/x/a.mp3?v=1", first);
		assertEquals("a.mp3", map.getItemFileName("http://one.test/x/a.mp3?v=1"));

		// "a.mp3" is already held by the first item, so another URL with the same name must get a
		// different path.
		final String second = map.createItemPath("http://two.test/a.mp3");
		assertNotEquals(first, second);
		new File(second).getParentFile().mkdirs();
		// This creates a real file at the second path, so the third call must also avoid a path
		// that exists on disk, while still ending in ".mp3".
		assertTrue(new File(second).createNewFile());

		final String third = map.createItemPath("http://three.test/a.mp3");
		assertNotEquals(first, third);
		assertNotEquals(second, third);
		assertTrue(third.endsWith(".mp3"));
	}

	@Test
	public void mergeKeepsThisMapsOwnItems()
	{
		// On merge, "a" keeps this map's DOWNLOADED status over the other map's ERROR, and "b",
		// found only in the other map, is added.
		final AudioCacheMap map = new AudioCacheMap(8, null);
		map.setItemStatus("a", CacheItem.Status.DOWNLOADED);
		final AudioCacheMap other = new AudioCacheMap(8, null);
		other.setItemStatus("a", CacheItem.Status.ERROR);
		other.setItemStatus("b", CacheItem.Status.QUEUED);

		map.merge(other);

		assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("a").status);
		assertEquals(CacheItem.Status.QUEUED, map.getItem("b").status);
	}

	@Test
	public void readsBackWhatItWrote() throws IOException
	{
		final AudioCacheMap map = new AudioCacheMap(8, null);
		map.setItemProgressStatus("http://x.test/a.mp3", 40, CacheItem.Status.DOWNLOADING);
		map.setItemPath("http://x.test/b.mp3", "/cache/b.mp3");
		map.setItemFlag("http://x.test/b.mp3", true);
		map.setItemStatus("http://x.test/b.mp3", CacheItem.Status.DOWNLOADED);

		final AudioCacheMap read = new AudioCacheMap(8, null);
		read.read(new ByteArrayInputStream(written(map)));

		// Writing the read map gives the same bytes as the original, so status, progress, path and
		// flag all survive the round trip.
		assertArrayEquals(written(map), written(read));
		assertTrue(read.isItemReady("http://x.test/b.mp3"));
		try
		{
			// A "url" given as a number must fail with IOException, and the map must not end up
			// with an item under "1".
			read.read(new ByteArrayInputStream("[{\"url\":1}]".getBytes(StandardCharsets.UTF_8)));
			fail("read content that is no cache map");
		}
		catch (IOException expected)
		{
			assertFalse(read.containsItem("1"));
		}
	}
}
