package com.ObvoVio.tamer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * What the services that do AudioCacheService's work share: a flag that onDestroy sets while work
 * may still be running, results sent as local broadcasts that carry the request's extras, and, for
 * those started with startForegroundService, their foreground notification on the "audio_cache"
 * channel that AudioCacheService creates. Cache maps are kept in app-private files.
 */
abstract class AudioCacheWorker extends IntentService
{
	/**
	 * Zero for a service that is not started in the foreground, else its notification's id.
	 */
	private final int notificationId;
	volatile boolean cancelled;

	AudioCacheWorker(final String name, final int notificationId)
	{
		super(name);
		this.notificationId = notificationId;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		if (notificationId != 0)
		{
			startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
					.setContentTitle(getString(R.string.audio_manager_notification_channel))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.ic_menu_save)
					.setShowWhen(false)
					.build());
		}
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}

	/**
	 * Sends action with the request's extras; a result's own extras are put on the request first.
	 */
	final void broadcast(final String action, final Intent request)
	{
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * A new map of the default size, read from the private file; FileNotFoundException where
	 * there is none.
	 */
	final AudioCacheMap readMap(final String fileName) throws IOException
	{
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (InputStream in = openFileInput(fileName))
		{
			map.read(in);
		}
		return map;
	}

	final void writeMap(final String fileName, final AudioCacheMap map) throws IOException
	{
		try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE))
		{
			map.write(out);
		}
	}
}
