package com.ObvoVio.tamer;

/**
 * One cached URL: the local path of its file, its status, a flag that is true once the file is
 * downloaded, and its download progress.
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	String path = "";
	Status status = Status.READY;
	boolean flag;
	int progress;

	CacheItem()
	{
	}

	CacheItem(final CacheItem other)
	{
		path = other.path;
		status = other.status;
		flag = other.flag;
		progress = other.progress;
	}

	/**
	 * The item for a URL that is not held.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
