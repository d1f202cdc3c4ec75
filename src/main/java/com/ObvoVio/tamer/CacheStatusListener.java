package com.ObvoVio.tamer;

/**
 * Something that reports the status changes of cached items to one listener.
 */
public interface CacheStatusListener
{
	interface StatusListener
	{
		void onStatusChanged(String fileName, CacheItem.Status status);
	}

	void setStatusListener(StatusListener listener);
}
