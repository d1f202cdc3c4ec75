/*
 * Reads a cache map from the private file named by the request's EXTRA_FILENAME extra and
 * registers it with AudioCacheService under that name, but only when the read succeeded and the
 * service was not destroyed meanwhile. Each request with an intent ends in one broadcast:
 * FILE_NOT_FOUND, ERROR for other I/O failures, CANCELLED or LOADED.
 */
package com.ObvoVio.tamer;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file EXTRA_FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends AudioCacheWorker
{
	public static final String BROADCAST_LOADED = "com.ObvoVio.tamer.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND = "com.ObvoVio.tamer.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_CANCELLED = "com.ObvoVio.tamer.AudioCacheLoader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.ObvoVio.tamer.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader()
	{
		// Notification id zero keeps this worker out of the foreground.
		super(AudioCacheLoader.class.getSimpleName(), 0);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final AudioCacheMap map;
		try
		{
			map = readMap(fileName);
		}
		catch (FileNotFoundException e)
		{
			broadcast(BROADCAST_FILE_NOT_FOUND, intent);
			return;
		}
		catch (IOException e)
		{
			broadcast(BROADCAST_ERROR, intent);
			return;
		}
		// Checked after the read, so a map read while onDestroy ran is dropped, not registered.
		if (cancelled)
		{
			broadcast(BROADCAST_CANCELLED, intent);
			return;
		}
		AudioCacheService.registerCacheMap(fileName, map);
		broadcast(BROADCAST_LOADED, intent);
	}
}
