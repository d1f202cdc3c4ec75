/*
 * Looks up the map registered under EXTRA_FILENAME and writes it as JSON to the private file of
 * that name while running in the foreground with notification 1. It broadcasts CANCELLED if the
 * service was destroyed first, ERROR when no map is registered or the write fails, and SAVED
 * otherwise.
 */
package com.ObvoVio.tamer;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends AudioCacheWorker
{
	public static final String BROADCAST_SAVED = "com.ObvoVio.tamer.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.ObvoVio.tamer.AudioCacheSaver.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.ObvoVio.tamer.AudioCacheSaver.broadcast.ERROR";

	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver()
	{
		super(AudioCacheSaver.class.getSimpleName(), NOTIFICATION_ID);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		// Cancellation is checked before the null map, so a destroyed service reports CANCELLED
		// even when no map is registered.
		if (cancelled)
		{
			broadcast(BROADCAST_CANCELLED, intent);
			return;
		}
		if (map == null)
		{
			broadcast(BROADCAST_ERROR, intent);
			return;
		}
		try
		{
			// writeMap opens the file with MODE_PRIVATE, which replaces what it held.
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
