/*
 * Holds cache items keyed by URL in a LinkedHashMap kept in access order, so every get or put
 * moves an entry to the newest end, and a put that pushes the size past capacity removes the
 * eldest entry, deletes its file and tells evictListener. Setters create items on demand through
 * item(), while getters hand back a fresh empty item for unknown URLs without storing it. write
 * and read turn the items into a JSON array and back, merge copies items another map lacks, and
 * status changes reach statusListener outside the lock.
 */
package com.ObvoVio.tamer;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cached audio files keyed by access URL, in least-recently-used order. Past its capacity the
 * eldest item is evicted and its file deleted. The service, the saver, the loader and the updater
 * use one map from several threads, so every method locks it.
 */
public class AudioCacheMap
{
	public interface EvictListener
	{
		void onEvicted(String fromUri, String toPath, boolean success);
	}

	/**
	 * Capacity zero: each item put here is evicted right after the put, so setters change a
	 * detached item and the map stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private static final String CACHE_FOLDER = "AudioCache";

	/**
	 * Volatile so a listener set from another thread is seen without the lock; callers copy it to
	 * a local once before calling it.
	 */
	volatile CacheStatusListener.StatusListener statusListener;
	volatile EvictListener evictListener;

	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, final EvictListener evictListener)
	{
		this.evictListener = evictListener;
		// The true argument selects access order; 16 and 0.75 only size the hash table and have
		// nothing to do with the cache capacity.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest)
			{
				// Called after each put: with capacity 2, putting a third URL gives size 3 > 2 and
				// removes the least recently used one, where a getItem call also counts as a use.
				if (size() <= capacity)
				{
					return false;
				}
				final File file = new File(eldest.getValue().path);
				// success is true when the file is already gone or its delete works; the entry is
				// removed either way.
				final boolean success = !file.exists() || file.delete();
				// Every put runs under this map's lock, so the listener is called on the thread
				// holding that lock.
				final EvictListener listener = AudioCacheMap.this.evictListener;
				if (listener != null)
				{
					listener.onEvicted(eldest.getKey(), eldest.getValue().path, success);
				}
				return true;
			}
		};
	}

	/**
	 * Callers hold the lock; a new item is put, which can evict the eldest entry.
	 */
	private CacheItem item(final String url)
	{
		CacheItem item = items.get(url);
		if (item == null)
		{
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	public synchronized boolean containsItem(final String url)
	{
		return items.containsKey(url);
	}

	/**
	 * Unlike containsItem, a hit here moves the entry to the newest end; a miss returns an
	 * unstored item, so changes made to it are lost.
	 */
	public synchronized CacheItem getItem(final String url)
	{
		final CacheItem item = items.get(url);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized String getItemPath(final String url)
	{
		return getItem(url).path;
	}

	public synchronized String getItemFileName(final String url)
	{
		return new File(getItem(url).path).getName();
	}

	/**
	 * Both parts must hold: a DOWNLOADING item with flag true is not ready, and an unknown URL
	 * gives an empty item whose flag is false.
	 */
	public synchronized boolean isItemReady(final String url)
	{
		final CacheItem item = getItem(url);
		return item.flag && (item.status == CacheItem.Status.READY || item.status == CacheItem.Status.DOWNLOADED);
	}

	public void setItemStatus(final String url, final CacheItem.Status status)
	{
		boolean changed;
		// A new item starts as READY, so setting READY on an unknown URL stores the item but
		// reports no change.
		synchronized (this)
		{
			final CacheItem item = item(url);
			changed = item.status != status;
			item.status = status;
		}
		// The listener is called after the lock is released, and only when the status really
		// changed.
		final CacheStatusListener.StatusListener listener = statusListener;
		if (changed && listener != null)
		{
			listener.onStatusChanged(url, status);
		}
	}

	public synchronized void setItemPath(final String url, final String path)
	{
		item(url).path = path;
	}

	public synchronized void setItemFlag(final String url, final boolean flag)
	{
		item(url).flag = flag;
	}

	public synchronized void setItemProgress(final String url, final int progress)
	{
		item(url).progress = progress;
	}

	/**
	 * Two separate locks, so another thread can act between the progress update and the status
	 * update.
	 */
	public void setItemProgressStatus(final String url, final int progress, final CacheItem.Status status)
	{
		setItemProgress(url, progress);
		setItemStatus(url, status);
	}

	/**
	 * The folder downloaded files go to.
	 */
	public String getCachePath()
	{
		return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getAbsolutePath();
	}

	/**
	 * A path in the cache folder named after the URL's last path segment, that no item holds and
	 * no file occupies yet.
	 */
	public synchronized String createItemPath(final String url)
	{
		// Example: a URL ending in song.mp3 gives song.mp3, then song-1.mp3, song-2.mp3 while
		// taken; archive.tar.gz gives archive.tar-1.gz, and .hidden, whose dot is at index 0,
		// gives .hidden-1 with no extension.
		String name = Uri.parse(url).getLastPathSegment();
		if (name == null || name.isEmpty())
		{
			name = "audio";
		}
		final int dot = name.lastIndexOf('.');
		final String base = dot > 0 ? name.substring(0, dot) : name;
		final String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getCachePath(), name);
		// The path is only returned; it counts as taken once a file exists there or an item holds
		// it through setItemPath.
		for (int i = 1; file.exists() || holdsPath(file.getAbsolutePath()); i++)
		{
			file = new File(getCachePath(), base + "-" + i + extension);
		}
		return file.getAbsolutePath();
	}

	/**
	 * Callers hold the lock; every item is compared.
	 */
	private boolean holdsPath(final String path)
	{
		for (final CacheItem item : items.values())
		{
			if (path.equals(item.path))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the other map's items that this map lacks.
	 */
	public void merge(final AudioCacheMap other)
	{
		final Map<String, CacheItem> others;
		// The other map is copied under its own lock, which is released before this map's lock is
		// taken, so two maps merging into each other at once never hold both locks.
		synchronized (other)
		{
			others = new LinkedHashMap<>(other.items);
		}
		synchronized (this)
		{
			for (final Map.Entry<String, CacheItem> entry : others.entrySet())
			{
				if (!items.containsKey(entry.getKey()))
				{
					// The copy constructor keeps the two maps from sharing item objects; items
					// already here win, and each put may evict.
					items.put(entry.getKey(), new CacheItem(entry.getValue()));
				}
			}
		}
	}

	/**
	 * Writes every item, eldest first, as a JSON array.
	 */
	public synchronized void write(final OutputStream out) throws IOException
	{
		final JSONArray array = new JSONArray();
		try
		{
			// Iteration runs least recently used first, so read, putting items back in file order,
			// restores the same recency order.
			for (final Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				final CacheItem item = entry.getValue();
				array.put(new JSONObject()
						.put("url", entry.getKey())
						.put("path", item.path)
						.put("status", item.status.name())
						.put("flag", item.flag)
						.put("progress", item.progress));
			}
		}
		catch (JSONException e)
		{
			// Wrapped so callers handle only IOException.
			throw new IOException(e);
		}
		out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/**
	 * Adds the items that write wrote, in their order. Content that is not such an array throws
	 * IOException and adds nothing.
	 */
	public void read(final InputStream in) throws IOException
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		// The whole stream is buffered before parsing; the loop ends when read returns -1 or 0.
		for (int n; (n = in.read(buffer)) > 0; )
		{
			bytes.write(buffer, 0, n);
		}
		final List<String> urls = new ArrayList<>();
		final List<CacheItem> read = new ArrayList<>();
		try
		{
			final JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			for (int i = 0; i < array.length(); i++)
			{
				final JSONObject object = array.getJSONObject(i);
				final CacheItem item = new CacheItem();
				item.path = object.getString("path");
				// valueOf throws IllegalArgumentException for an unknown status name, which is
				// caught below with JSONException.
				item.status = CacheItem.Status.valueOf(object.getString("status"));
				item.flag = object.getBoolean("flag");
				item.progress = object.getInt("progress");
				urls.add(object.getString("url"));
				read.add(item);
			}
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException(e);
		}
		// Items are parsed into the two lists before the lock is taken, so a bad entry at any
		// index leaves the map untouched.
		synchronized (this)
		{
			for (int i = 0; i < urls.size(); i++)
			{
				// Unlike merge, this replaces an existing item for the URL. With capacity 2 and
				// three items in the file, the first one read is evicted and its file deleted.
				items.put(urls.get(i), read.get(i));
			}
		}
	}
}
