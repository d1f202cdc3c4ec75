package com.ObvoVio.tamer;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file that is no longer the current one, in that
 * file's map, and writes the map back to its file.
 */
public class AudioCacheUpdater extends AudioCacheWorker
{
	public static final String ACTION_SET_DOWNLOADED = "com.ObvoVio.tamer.AudioCacheUpdater.action.SET_DOWNLOADED";
	public static final String BROADCAST_SAVED = "com.ObvoVio.tamer.AudioCacheUpdater.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.ObvoVio.tamer.AudioCacheUpdater.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.ObvoVio.tamer.AudioCacheUpdater.broadcast.ERROR";

	private static final int NOTIFICATION_ID = 2;

	public AudioCacheUpdater()
	{
		super(AudioCacheUpdater.class.getSimpleName(), NOTIFICATION_ID);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
		{
			return;
		}
		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null)
			{
				try
				{
					map = readMap(fileName);
				}
				catch (FileNotFoundException e)
				{
					// No file yet: a new map starts it.
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			map.setItemPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
			map.setItemFlag(key, true);
			map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
			if (cancelled)
			{
				broadcast(BROADCAST_CANCELLED, intent);
				return;
			}
			writeMap(fileName, map);
		}
		catch (IOException e)
		{
			broadcast(BROADCAST_ERROR, intent);
			return;
		}
		broadcast(BROADCAST_SAVED, intent);
	}
}
