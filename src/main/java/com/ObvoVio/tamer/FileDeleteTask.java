package com.ObvoVio.tamer;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path given to execute off the main thread, then tells its callback on the main
 * thread whether the delete succeeded.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteCallback
	{
		void onDeleted(boolean result);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(final FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean result)
	{
		callback.onDeleted(result);
	}
}
