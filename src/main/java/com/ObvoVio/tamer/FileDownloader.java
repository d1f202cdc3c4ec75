/*
 * For each request, broadcasts DOWNLOADING and then, unless the target exists and overwrite is
 * off, opens an HTTP connection to EXTRA_FROM_URI, refuses error codes and listed MIME types, and
 * streams the body to EXTRA_TO_PATH. EXTRA_TOTAL_BYTES and EXTRA_PROGRESS_BYTES are put on the
 * request intent as it goes, and since every broadcast carries the request's extras, later
 * broadcasts also carry earlier values. A request ends in one of ERROR with EXTRA_ERROR_MESSAGE,
 * CANCELLED or DOWNLOADED.
 */
package com.ObvoVio.tamer;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH and reports each step as a local broadcast. A failed
 * or cancelled download leaves no partial file.
 */
public class FileDownloader extends AudioCacheWorker
{
	public static final String BROADCAST_DOWNLOADING = "com.ObvoVio.tamer.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.ObvoVio.tamer.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_PROGRESS = "com.ObvoVio.tamer.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_CANCELLED = "com.ObvoVio.tamer.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.ObvoVio.tamer.FileDownloader.broadcast.ERROR";

	/**
	 * PROGRESS goes out each time this many more bytes are written, not for every buffer.
	 */
	private static final long PROGRESS_INTERVAL_BYTES = 64 * 1024;

	public FileDownloader()
	{
		// Notification id zero: not run in the foreground.
		super(FileDownloader.class.getSimpleName(), 0);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		broadcast(BROADCAST_DOWNLOADING, intent);
		final File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		String error;
		// An existing file without overwrite is left untouched and no connection is made.
		if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false))
		{
			error = "File already exists: " + file;
		}
		else
		{
			try
			{
				error = download(intent, file);
			}
			catch (IOException e)
			{
				error = e.toString();
				// Only the exception path deletes here; a refusal returns before the output file
				// is opened, so it has nothing to delete.
				file.delete();
			}
		}
		if (error != null)
		{
			intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
			broadcast(BROADCAST_ERROR, intent);
		}
		else if (cancelled)
		{
			file.delete();
			broadcast(BROADCAST_CANCELLED, intent);
		}
		else
		{
			broadcast(BROADCAST_DOWNLOADED, intent);
		}
	}

	/**
	 * Returns why the answer was refused, or null once the body is written or the service is
	 * cancelled.
	 */
	private String download(final Intent intent, final File file) throws IOException
	{
		final HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
		try
		{
			final String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			final int code = connection.getResponseCode();
			// Codes below 400 go on to the body.
			if (code >= 400)
			{
				return "HTTP " + code + " " + connection.getResponseMessage();
			}
			final String type = connection.getContentType();
			final List<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
			// Example: "audio/mpeg; charset=x" is compared as "audio/mpeg", so list entries must
			// be lower case and without parameters to match.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
			{
				return "Unacceptable content type: " + type;
			}
			// getContentLengthLong gives -1 when the length is unknown, sent as 0, so receivers
			// read 0 as an unknown total.
			intent.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, Math.max(0, connection.getContentLengthLong()));
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				final byte[] buffer = new byte[8192];
				long bytes = 0;
				long reported = 0;
				// cancelled is checked before each read; the loop ends when read returns -1 or 0.
				for (int n; !cancelled && (n = in.read(buffer)) > 0; )
				{
					out.write(buffer, 0, n);
					bytes += n;
					// Measured from the last report: with full 8192-byte reads the first PROGRESS
					// goes at 65536 bytes, the next at 131072; shorter reads give the first total
					// past each interval.
					if (bytes - reported >= PROGRESS_INTERVAL_BYTES)
					{
						reported = bytes;
						intent.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, bytes);
						broadcast(BROADCAST_PROGRESS, intent);
					}
				}
			}
			return null;
		}
		finally
		{
			// Runs on refusal returns and exceptions as well.
			connection.disconnect();
		}
	}
}
