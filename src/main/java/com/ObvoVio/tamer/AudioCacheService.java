/*
 * Keeps a map of downloaded audio items for one named cache file at a time. It hands the actual
 * work to other services started by intent: FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. It then reacts to the local broadcasts those services send back.
 * onStartCommand and the public methods queue downloads, deletes, saves and loads. The inner
 * receivers update item status, fire autoplay intents and re-broadcast results under this
 * service's own actions. Each download request raises activeDownloadCount and puts the service in
 * the foreground; when finished downloads bring the count back to zero, the cache is saved if it
 * changed and the foreground notification is removed. savingFileName and loadingFileName block a
 * duplicate save or load until its result broadcast clears them. The static cacheMaps registry
 * makes a map reachable by its file name.
 */
package com.ObvoVio.tamer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener
{
	/**
	 * Name of the private SharedPreferences file where markNotFound stores a "notfound_" flag for
	 * each cache file name it is given.
	 */
	private static final String PREFERENCES_NAME = "AudioCacheService";

	/**
	 * First constructor argument for every AudioCacheMap this service creates; getDefaultCacheSize
	 * exposes it to other classes in the package.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;
	
	/**
	 * Actions accepted by onStartCommand. START and SET_ITEM match branches that do nothing, so
	 * they only bring the service up and trigger onCreate.
	 */
	public static final String ACTION_START = "com.ObvoVio.tamer.AudioCache.action.START";
	public static final String ACTION_SET_ITEM = "com.ObvoVio.tamer.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.ObvoVio.tamer.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.ObvoVio.tamer.AudioCache.action.DELETE";
	public static final String ACTION_LOAD_CACHE = "com.ObvoVio.tamer.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE = "com.ObvoVio.tamer.AudioCache.action.SAVE_CACHE";

	/**
	 * Actions of the local broadcasts this service sends through LocalBroadcastManager to report
	 * download, delete, save, load, error and status events.
	 */
	public static final String BROADCAST_DOWNLOADING = "com.ObvoVio.tamer.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.ObvoVio.tamer.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED = "com.ObvoVio.tamer.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.ObvoVio.tamer.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_ERROR = "com.ObvoVio.tamer.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED = "com.ObvoVio.tamer.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_SAVED = "com.ObvoVio.tamer.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.ObvoVio.tamer.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_STATUS_CHANGE = "com.ObvoVio.tamer.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Extra keys that this service puts into the intents it sends to the helper services and its
	 * own broadcasts, and reads back from the helpers' broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.ObvoVio.tamer.extra.FILENAME";
	public static final String EXTRA_FROM_URI = "com.ObvoVio.tamer.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.ObvoVio.tamer.extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP = "com.ObvoVio.tamer.extra.TIMESTAMP";
	public static final String EXTRA_OVERWRITE = "com.ObvoVio.tamer.extra.OVERWRITE";
    public static final String EXTRA_ACCEPT_HEADER = "com.ObvoVio.tamer.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ObvoVio.tamer.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_AUTOPLAY = "com.ObvoVio.tamer.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.ObvoVio.tamer.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_STATUS = "com.ObvoVio.tamer.extra.STATUS";
	public static final String EXTRA_FILE = "com.ObvoVio.tamer.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE = "com.ObvoVio.tamer.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = "com.ObvoVio.tamer.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.ObvoVio.tamer.extra.TOTAL_BYTES";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.ObvoVio.tamer.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_MERGE_AND_DELETE = "com.ObvoVio.tamer.extra.MERGE_AND_DELETE";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ObvoVio.tamer.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.ObvoVio.tamer.extra.KEY";
    public static final String EXTRA_PATH = "com.ObvoVio.tamer.extra.PATH";

	/**
	 * Registry from cache file name to map, created lazily by registerCacheMap. It is static, so
	 * it outlives any one service instance. startSaver puts the map here because the saver intent
	 * carries only the file name. getCacheMap reads it back when a load finishes.
	 * ConcurrentHashMap rejects null values, which is why registerCacheMap removes the entry
	 * instead of storing a null cache.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Built once by getProgressNotificationBuilder and reused, so each progress update edits the
     * same notification instead of creating a new one.
     */
    private NotificationCompat.Builder progressNotificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Counts download requests made through startForegroundNotification that have not yet been
     * counted down by a receiver. Receivers clamp it at zero, and at zero they save if needed and
     * leave the foreground.
     */
    private int activeDownloadCount;

	/**
	 * Name of the cache file that the map in cache belongs to. It stays empty until switchCache
	 * runs. Download intents are tagged with it, so results can be matched to the map that was
	 * current when they were requested.
	 */
	String currentFileName = "";
    /**
     * Name of a load waiting for the save in progress to finish. The saver receiver starts it
     * after any save outcome, and startLoader clears it when that name is loaded.
     */
    private String queuedFileName = "";
	/**
	 * File name of the load in progress. startLoader ignores a second request for the same name
	 * until a loader broadcast, or onCreate/onDestroy, resets it to empty.
	 */
	private String loadingFileName;
    /**
     * File name of the save in progress, with the same duplicate guard as loadingFileName, applied
     * in startSaver and cleared by the saver receiver.
     */
    private String savingFileName;
	/**
	 * Timestamps compared by isSaveNeeded. lastSaveTime is set only when a save of the file in
	 * progress is confirmed. lastLoadTime is set on every item status change and after each
	 * completed load.
	 */
	private long lastSaveTime;
	private long lastLoadTime;

	/**
	 * Installed on every map this service adopts. When the map evicts an item, it reports whether
	 * deleting that item's file succeeded. The outcome becomes either a DELETED broadcast or an
	 * ERROR broadcast carrying the URL and the failing path.
	 */
	private AudioCacheMap.EvictListener evictionListener = new AudioCacheMap.EvictListener()
	{
		@Override
		public final void onEvicted(final String fromUri, final String toPath, final boolean success)
		{
			if (success)
			{
				broadcastDeleted(fromUri, toPath);
			}
			else
			{
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * Starting map, so queries work before any cache file has been loaded. onCreate replaces it if
	 * it is null or the shared EMPTY map, and switchCache replaces it when a file is chosen.
	 */
	AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, evictionListener);
	
	/**
	 * Receives status changes from the current map. It stamps lastLoadTime first, so any status
	 * change makes isSaveNeeded true until the next confirmed save. Then it broadcasts
	 * STATUS_CHANGE and forwards the change to the external listener, if one is set.
	 */
	private CacheStatusListener.StatusListener statusListener = new CacheStatusListener.StatusListener()
	{
		@Override
		public final void onStatusChanged(final String fileName,
                                           final CacheItem.Status status)
		{
			lastLoadTime = System.currentTimeMillis();
			broadcastStatusChange(fileName, status);
			if (externalListener != null)
			{
				externalListener.onStatusChanged(fileName, status);
			}
		}
	};
	
	/**
	 * URLs of downloads this service started or saw reported as DOWNLOADING, and not yet finished.
	 * The set is replaced by null whenever it empties, so every use checks for null first.
	 */
	private Set<String> pendingUrls;
	/**
	 * Listener set through setStatusListener; it is called after the STATUS_CHANGE broadcast for
	 * each status change.
	 */
	private CacheStatusListener.StatusListener externalListener;
	
	/**
	 * Delivers only within this process. The four receivers below are registered in onCreate and
	 * unregistered in onDestroy.
	 */
	LocalBroadcastManager localBroadcastManager;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Sets up the notification channel, makes sure a usable map exists with the status listener
     * attached, and registers the four receivers. Each receiver is registered only while its field
     * is null, so a second onCreate on the same instance cannot register it twice.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. The id "audio_cache" must match the
        // channel used by getProgressNotificationBuilder. Low importance, hidden on the lock
        // screen, with no badge, lights or vibration, so frequent progress updates stay quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        
        // Replaces a missing map, or the shared EMPTY map, so that attaching listeners and storing
        // items do not act on EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
	       	cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, evictionListener);
        }
    	// Without this step, status changes in the map would produce no STATUS_CHANGE broadcasts
    	// and would never mark the cache as needing a save.
    	cache.statusListener = statusListener;

        // Receives every outcome of FileDownloader (downloading, progress, downloaded, cancelled
        // and error) for handling in FileDownloaderReceiver.
        if (downloaderReceiver == null)
        {
	        final IntentFilter filter = new IntentFilter("com.ObvoVio.tamer.FileDownloader.broadcast.DOWNLOADED");
	        filter.addAction("com.ObvoVio.tamer.FileDownloader.broadcast.DOWNLOADING");
	        filter.addAction("com.ObvoVio.tamer.FileDownloader.broadcast.PROGRESS");
	        filter.addAction("com.ObvoVio.tamer.FileDownloader.broadcast.CANCELLED");
	        filter.addAction("com.ObvoVio.tamer.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	
	        downloaderReceiver = new FileDownloaderReceiver();
	        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        
        // Receives the saver's outcomes; the guard name is reset here because no save can be in
        // progress for a new registration.
        if (saverReceiver == null)
        {
	        final IntentFilter filter = new IntentFilter("com.ObvoVio.tamer.AudioCacheSaver.broadcast.SAVED");
	        filter.addAction("com.ObvoVio.tamer.AudioCacheSaver.broadcast.CANCELLED");
	        filter.addAction("com.ObvoVio.tamer.AudioCacheSaver.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	
	        saverReceiver = new AudioCacheSaverReceiver();
	        localBroadcastManager.registerReceiver(saverReceiver, filter);
	        savingFileName = "";
        }

        // Receives the loader's outcomes, including FILE_NOT_FOUND; loadingFileName starts empty
        // so the first startLoader call can proceed.
        if (loaderReceiver == null)
        {
	        final IntentFilter filter = new IntentFilter("com.ObvoVio.tamer.AudioCacheLoader.broadcast.LOADED");
	        filter.addAction("com.ObvoVio.tamer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
	        filter.addAction("com.ObvoVio.tamer.AudioCacheLoader.broadcast.CANCELLED");
	        filter.addAction("com.ObvoVio.tamer.AudioCacheLoader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	
	        loaderReceiver = new AudioCacheLoaderReceiver();
	        localBroadcastManager.registerReceiver(loaderReceiver, filter);
	        loadingFileName = "";
        }

        // Receives the outcomes of AudioCacheUpdater, which records downloads that finished for a
        // cache file other than the current one.
        if (updaterReceiver == null)
        {
	        final IntentFilter filter = new IntentFilter("com.ObvoVio.tamer.AudioCacheUpdater.broadcast.SAVED");
	        filter.addAction("com.ObvoVio.tamer.AudioCacheUpdater.broadcast.CANCELLED");
	        filter.addAction("com.ObvoVio.tamer.AudioCacheUpdater.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	
	        updaterReceiver = new AudioCacheUpdaterReceiver();
	        localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }
    
    /**
     * Dispatches each request by its action. For SAVE_CACHE and LOAD_CACHE, a missing or empty
     * FILENAME falls back to currentFileName. Returning START_NOT_STICKY means the system does not
     * recreate the service after killing it unless new start intents arrive.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        final String action = intent.getAction();
        if (action.equals(ACTION_START))
        {
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
        	String fileName = intent.getStringExtra(EXTRA_FILENAME);
        	// Example: a SAVE_CACHE request without FILENAME while currentFileName is
        	// "songs.cache" saves "songs.cache". If both names are empty, the guard in startSaver
        	// turns the request into a no-op.
        	if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
        	{
        		fileName = currentFileName;
        	}
        	final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
        	// With ONLY_IF_CHANGED set, the save runs only if an item status changed after the
        	// last confirmed save.
        	if (!onlyIfChanged || isSaveNeeded())
        	{
        		saveCache(fileName);
        	}
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
        	String fileName = intent.getStringExtra(EXTRA_FILENAME);
        	if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
        	{
        		fileName = currentFileName;
        	}
        	startLoader(fileName);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
        	final String accessUrl = intent.getStringExtra(EXTRA_FROM_URI);
        	final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
        	final boolean autoplay  = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        	// The PendingIntent is passed through to the downloader, and a receiver fires it once
        	// the file is stored.
        	final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        	enqueueDownload(accessUrl, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
        	final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        	// Returns without effect unless the URL is a known item and the network is available;
        	// see deleteCachedFile.
        	deleteCachedFile(fromUri);
        }
		return Service.START_NOT_STICKY;
    }

    /**
     * Counts one more active download. Calling startForeground again with the same notification id
     * replaces the shown notification instead of adding a second one.
     */
    private void startForegroundNotification(final Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current cache file only if a status changed after the last confirmed save. Called
     * when downloads drain and during onDestroy.
     */
    private void saveIfChanged()
    {
    	if (isSaveNeeded())
    	{
    		startSaver(currentFileName, cache);
    	}
    }
    
    /**
     * Saves the named file unconditionally; startSaver still skips an empty name or a save of that
     * name already in progress.
     */
    final void saveCache(final String fileName)
    {
		startSaver(fileName, cache);
    }

    /**
     * Skips empty names, a null map, and a name whose save is already in progress. The map is
     * registered under the name before the saver starts, because the intent carries only the file
     * name. The saver is started as a foreground service through ContextCompat, which uses
     * startForegroundService on Android O and later.
     */
    private void startSaver(final String fileName, final AudioCacheMap cache)
    {
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName))
		{
			final Intent intent = new Intent(this, AudioCacheSaver.class);
	     	AudioCacheService.registerCacheMap(fileName, cache);
			intent.putExtra(EXTRA_FILENAME, fileName);
			savingFileName = fileName;
			ContextCompat.startForegroundService(this, intent);
		}
    }

    /**
     * Skips empty names and the name already loading. Clearing a matching queuedFileName keeps the
     * saver receiver from starting the same load a second time after a save.
     */
    final void startLoader(final String fileName)
    {
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
		{
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, fileName);
			loadingFileName = fileName;
			startService(intent);
	        if (fileName.equals(queuedFileName))
	        {
	        	queuedFileName = "";
	        }
		}
    }
    
    /**
     * Ignores null or empty names. A null cache removes the entry and a non-null cache replaces
     * any earlier one. The map is created on first use.
     */
    public static void registerCacheMap(final String fileName, final AudioCacheMap cache)
    {
    	if (fileName != null && fileName.length() > 0)
    	{
    		if (cacheMaps == null)
    		{
    			cacheMaps = new ConcurrentHashMap<>();
    		}
    		if (cache != null)
    		{
		    	cacheMaps.put(fileName, cache);
    		}
    		else
    		{
    			cacheMaps.remove(fileName);
    		}
    	}
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or for a name
     * that was never registered.
     */
    public static AudioCacheMap getCacheMap(final String fileName)
    {
    	if (fileName != null && fileName.length() > 0 && cacheMaps != null)
    	{
    		return cacheMaps.get(fileName);
    	}
		return null;
    }

	/**
	 * If no map is registered under the name, it installs a fresh empty map, registers it, and
	 * starts a load that fills it when LOADED arrives. Otherwise it adopts the registered map,
	 * hooks this service's listeners into it, and, when merge is true and it is a different
	 * object, merges the previous map into it. currentFileName is updated in both cases, so later
	 * download requests are tagged with the new file.
	 */
	final void switchCache(final String fileName, final boolean merge)
    {
    	final AudioCacheMap newCache = getCacheMap(fileName);
        if (newCache == null)
        {
        	cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, evictionListener);
        	cache.statusListener = statusListener;
        	registerCacheMap(fileName, cache);
        	startLoader(fileName);
        }
        else
        {
        	newCache.evictListener = evictionListener;
        	newCache.statusListener = statusListener;
        	if (merge && cache != null && newCache != cache)
        	{
            	// Merge anything from the previous cache.
        		newCache.merge(cache);
        	}
			this.cache = newCache;
    	}
    	currentFileName = fileName;
	}

    /**
     * Example: a status change at 5000 ms after a save confirmed at 4000 ms gives 5000 > 4000, so
     * a save is needed. A save confirmed at 6000 ms makes it false again until the next change.
     */
    private boolean isSaveNeeded()
    {
    	return lastLoadTime > lastSaveTime;
    }
    
    /**
     * Creates the set on first use, because receivers reset it to null whenever it empties. Adding
     * a URL that is already present has no effect.
     */
    private void addPending(final String accessUrl)
    {
    	if (pendingUrls == null)
    	{
    		pendingUrls = new ArraySet<>();
    	}
	 	pendingUrls.add(accessUrl);
    }

    final boolean isPending(final String accessUrl)
    {
    	return pendingUrls != null && accessUrl != null && pendingUrls.contains(accessUrl);
    }

    /**
     * Shorthand for a download request with no overwrite and no autoplay.
     */
    public final boolean requestDownload(final String accessUrl)
    {
       	return enqueueDownload(accessUrl, false, false, null);
    }

    /**
     * Ongoing, so the user cannot swipe it away while downloads run; alerting only once keeps
     * repeated progress updates from re-alerting.
     */
    private NotificationCompat.Builder getProgressNotificationBuilder() {
        if (progressNotificationBuilder == null) {
            progressNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return progressNotificationBuilder;
    }

    /**
     * Returns true when the URL is already pending, when it is already cached with its file on
     * disk, or when a download was started. Returns false for a null or empty URL, when no map is
     * set, or when the network is unavailable.
     */
    public final boolean enqueueDownload(final String accessUrl, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)
    {
        if (isPending(accessUrl)) {
            return true;
        }

        // Shows the progress notification with empty text and counts this request as an active
        // download before the URL and cache are examined.
        final Notification notification = getProgressNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(notification);

        if (cache != null && accessUrl != null && accessUrl.length() > 0)
        {
	        // If we're not overwriting and we're already cached then we're done!
	        if (!overwrite)
	        {
	        	// A known item whose file still exists is marked READY and reported as
	        	// ALREADY_IN_CACHE. A known item whose file is missing falls through and is
	        	// downloaded again.
	        	if (cache.containsItem(accessUrl))
	        	{
	        		final String fileName = cache.getItemPath(accessUrl);
				    final File file = new File(fileName);
				    if (file.exists())
				    {
				    	// Update the cache to reflect this file.
				    	cache.setItemStatus(accessUrl, CacheItem.Status.READY);
		        		broadcastAlreadyInCache(accessUrl, fileName);
			    		return true;
				    }
	        	}
	        }
	    	
	        // When the network is unavailable, the method returns false without touching the
	        // item's status or path.
	        if (NetworkUtils.isNetworkAvailable())
	        {
	        	// Setting QUEUED fires the status listener, which broadcasts STATUS_CHANGE and
	        	// marks the cache as needing a save.
	        	cache.setItemStatus(accessUrl, CacheItem.Status.QUEUED);
	    		
		        // Ensure the cache directory exists.
			    final File cacheDir = new File(cache.getCachePath());
			    // The return value of mkdirs is ignored; it is also false when the directory
			    // already exists, and the download is attempted either way.
			    cacheDir.mkdirs();

			    // Assign the local path the item is downloaded to.
	        	final String tempPath = cache.createItemPath(accessUrl);
	        	cache.setItemPath(accessUrl, tempPath);
	    		final Intent downloadIntent = new Intent(this, FileDownloader.class);
	    		downloadIntent.putExtra(EXTRA_FROM_URI, accessUrl);
	    		downloadIntent.putExtra(EXTRA_TO_PATH, cache.getItemPath(accessUrl));
	    		downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
			    downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
			    // Tags the request with the current cache file. If the cache is switched before
			    // the result arrives, FileDownloaderReceiver sees a different name and routes the
			    // result to AudioCacheUpdater.
			    downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
			    downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (autoplayIntent != null)
				{
					downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				}
	    		// The downloader is always asked not to overwrite. The caller's overwrite flag
	    		// only skips the already-cached check above.
	    		downloadIntent.putExtra(EXTRA_OVERWRITE, false);
	    		final ArrayList<String> banned = new ArrayList<>();
	    		banned.add("text/html");
	    		downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, banned);
	            startService(downloadIntent);
	            // Keep track of the pending download.
	            addPending(accessUrl);
	    		return true;
	        }
        }
        return false;
    }
    
    /**
     * Works only for a URL that is a known item, and only while the network is available. Returns
     * true whenever that holds, even if the item has no path. An existing file is deleted by
     * FileDeleteTask. On success the flag is cleared, the status set to READY and DELETED
     * broadcast; on failure an ERROR carries the path. A file already missing just has its flag
     * and status reset, with no broadcast.
     */
    public final boolean deleteCachedFile(final String accessUrl)
    {
    	if (cache != null && accessUrl != null && accessUrl.length() > 0 && NetworkUtils.isNetworkAvailable() && cache.containsItem(accessUrl))
    	{
    		final String path = cache.getItemPath(accessUrl);
    		if (path != null && path.length() > 0)
    		{
            	final File file = new File(path);
            	if (file.exists())
            	{
				    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
				    {
				        @Override
				        public final void onDeleted(final boolean result)
				        {
							if (result)
							{
		    	        		cache.setItemFlag(accessUrl, false);
		    	        		cache.setItemStatus(accessUrl, CacheItem.Status.READY);
	                            broadcastDeleted(accessUrl, path);
							}
							else
							{
                                broadcastErrorMessage(accessUrl, getString(R.string.unable_to_delete_file, path));
                            }
						}
				    }).execute(path);
            	}
            	else
            	{
            		cache.setItemFlag(accessUrl, false);
            		cache.setItemStatus(accessUrl, CacheItem.Status.READY);
            	}
    		}
    		return true;
    	}
    	return false;
    }
    
    /**
     * Accessors below fall back to "", CacheItem.empty(), false or a no-op when cache is null,
     * which is the state after onDestroy.
     */
    public final String getCachePath()
    {
    	return (cache != null ? cache.getCachePath() : "");
    }

    public final CacheItem getCacheItem(final String accessUrl)
    {
    	return (cache != null ? cache.getItem(accessUrl) : CacheItem.empty());
    }

    public final boolean isItemReady(final String accessUrl)
    {
    	return (cache != null ? cache.isItemReady(accessUrl) : false);
    }

    public final boolean containsItem(final String accessUrl)
    {
    	return (cache != null ? cache.containsItem(accessUrl) : false);
    }

	public final void setItemFlag(final String accessUrl, final boolean flag)
	{
    	if (cache != null)
    	{
    		cache.setItemFlag(accessUrl, flag);
    	}
	}

	public final void setItemProgress(final String accessUrl, final int progress)
	{
    	if (cache != null)
    	{
    		cache.setItemProgress(accessUrl, progress);
    	}
	}

	public final void setItemStatus(final String accessUrl, final CacheItem.Status status)
	{
    	if (cache != null)
    	{
    		cache.setItemStatus(accessUrl, status);
    	}
	}

	public final void setItemProgressStatus(final String accessUrl, final int progress, final CacheItem.Status status)
	{
    	if (cache != null)
    	{
    		cache.setItemProgressStatus(accessUrl, progress, status);
    	}
	}
	
	public final String getItemPath(final String accessUrl)
	{
    	if (cache != null)
    	{
    		return cache.getItemPath(accessUrl);
    	}
    	return "";
	}

	public final String getItemFileName(final String accessUrl)
	{
    	if (cache != null)
    	{
    		return cache.getItemFileName(accessUrl);
    	}
    	return "";
	}

	/**
	 * Unregisters receivers first, so late helper broadcasts cannot change state during teardown.
	 * saveIfChanged runs before cache is cleared, because startSaver needs the map. Listeners are
	 * then detached, so a map still held in the static registry no longer calls back into this
	 * destroyed service.
	 */
	@Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(downloaderReceiver);
        	downloaderReceiver = null;
        }
        
        if (saverReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(saverReceiver);
        	saverReceiver = null;
        	savingFileName = "";
        }

        if (loaderReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(loaderReceiver);
        	loaderReceiver = null;
        	loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(updaterReceiver);
        	updaterReceiver = null;
        }
        
        saveIfChanged();

        if (cache != null)
        {
        	cache.statusListener = null;
			cache.evictListener = null;
        }
        cache = null;
        
        super.onDestroy();
    }
    
	@Override
    public boolean onUnbind(final Intent intent)
    {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

	@Override
	public void onTaskRemoved(final Intent intent)
    {
        super.onTaskRemoved(intent);
    }

	@Override
	public void onLowMemory()
    {
        super.onLowMemory();
    }

	@Override
    public IBinder onBind(Intent intent)
    {
    	// Each bind returns a new ServiceBinder constructed around this service instance.
    	return new ServiceBinder<>(this);
    }
    
    /**
     * Handles the results of AudioCacheUpdater for downloads recorded against a cache file that
     * was not current. SAVED fires any autoplay intent and broadcasts DOWNLOADED. CANCELLED and
     * ERROR send no broadcast. In every case, only a URL still pending is removed from the pending
     * set and counted down.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	final String action = intent.getAction();
        	if ("com.ObvoVio.tamer.AudioCacheUpdater.broadcast.SAVED".equals(action))
        	{
        		final String accessUrl = intent.getStringExtra(EXTRA_KEY);
        		if (accessUrl != null && accessUrl.length() > 0)
        		{
            		final String toPath = intent.getStringExtra(EXTRA_PATH);
            		// Autoplay if requested.
            		final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            		if (autoplay)
            		{
            			final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            			if (autoplayIntent != null)
            			{
							try
							{
								// CanceledException means the PendingIntent can no longer be sent;
								// it is ignored and processing continues.
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// Can't do much about this.
							}
                		}
            		}
            		// Only pending URLs count down, so a result for a download this service never
            		// counted leaves activeDownloadCount unchanged.
            		if (isPending(accessUrl))
            		{
                		if (pendingUrls != null)
                		{
                			pendingUrls.remove(accessUrl);
                			if (pendingUrls.isEmpty())
                			{
                				pendingUrls = null;
                			}
                		}
        				broadcastDownloaded(accessUrl, toPath);
        				activeDownloadCount--;
        				// Clamped at zero. When the last download finishes, the cache is saved if
        				// needed, and stopForeground(true) also removes the progress notification.
        				if (activeDownloadCount <= 0)
        				{
        					activeDownloadCount = 0;
        					saveIfChanged();
                            stopForeground(true);
        				}
            		}
            		else
            		{
        				broadcastDownloaded(accessUrl, toPath);
            		}
        		}
        	}
        	else if ("com.ObvoVio.tamer.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
        	{
        		final String url = intent.getStringExtra(EXTRA_KEY);
        		if (url != null && url.length() > 0 && isPending(url))
        		{
            		if (pendingUrls != null)
            		{
            			pendingUrls.remove(url);
            			if (pendingUrls.isEmpty())
            			{
            				pendingUrls = null;
            			}
            		}
    				activeDownloadCount--;
    				if (activeDownloadCount <= 0)
    				{
    					activeDownloadCount = 0;
						saveIfChanged();
                        stopForeground(true);
    				}
        		}
        	}
        	else if ("com.ObvoVio.tamer.AudioCacheUpdater.broadcast.ERROR".equals(action))
        	{
        		final String url = intent.getStringExtra(EXTRA_KEY);
        		if (url != null && url.length() > 0 && isPending(url))
        		{
            		if (pendingUrls != null)
            		{
            			pendingUrls.remove(url);
            			if (pendingUrls.isEmpty())
            			{
            				pendingUrls = null;
            			}
            		}
    				activeDownloadCount--;
    				if (activeDownloadCount <= 0)
    				{
    					activeDownloadCount = 0;
						saveIfChanged();
                        stopForeground(true);
    				}
        		}
        	}
        }
    }

    /**
     * Turns FileDownloader broadcasts into item status changes, notification progress and this
     * service's own broadcasts. A result is applied to the current map only when it was tagged
     * with the current file, or when cache.isItemReady is true for its URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        	final String action = intent.getAction();
            // Whether the download belongs to the current cache file.
        	final String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        	// Example: a download requested while "a.cache" was current, whose result arrives
        	// after switching to "b.cache", gives false. It then updates the current map only if
        	// isItemReady accepts the URL.
        	final boolean downloadCurrent = (fileName != null && fileName.equals(currentFileName));
        	if ("com.ObvoVio.tamer.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
        		final String accessUrl = intent.getStringExtra(EXTRA_FROM_URI);
        		if (accessUrl != null && accessUrl.length() > 0 && (downloadCurrent || cache.isItemReady(accessUrl)))
        		{
                	final String tempPath = intent.getStringExtra(EXTRA_TO_PATH);
            		cache.setItemStatus(accessUrl, CacheItem.Status.DOWNLOADING);
                    // Keep track of the pending download.
                    addPending(accessUrl);
            		broadcastDownloading(accessUrl, tempPath);
        		}
            }
        	if ("com.ObvoVio.tamer.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
        		final String accessUrl = intent.getStringExtra(EXTRA_FROM_URI);
        		if (accessUrl != null && accessUrl.length() > 0)
        		{
            		if (downloadCurrent || cache.isItemReady(accessUrl))
            		{
	                	final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
	            		// Marks the item with flag true and status DOWNLOADED; the status change
	            		// stamps lastLoadTime and broadcasts STATUS_CHANGE.
	            		cache.setItemFlag(accessUrl, true);
	            		cache.setItemStatus(accessUrl, CacheItem.Status.DOWNLOADED);
	            		// Autoplay if requested.
	            		final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
	            		if (autoplay)
	            		{
	            			final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
	            			if (autoplayIntent != null)
	            			{
								try
								{
									autoplayIntent.send();
								}
							    catch (PendingIntent.CanceledException e)
							    {
							    	// Can't do much about this.
								}
	            			}
	            		}
	            		// Computed before the URL is removed from the pending set, because that
	            		// removal changes what isPending returns.
	            		final boolean countDown = downloadCurrent || isPending(accessUrl);
	            		if (pendingUrls != null)
	            		{
	            			pendingUrls.remove(accessUrl);
	            			if (pendingUrls.isEmpty())
	            			{
	            				pendingUrls = null;
	            			}
	            		}
	        			broadcastDownloaded(accessUrl, toPath);
	        			if (countDown)
	        			{
		        			activeDownloadCount--;
		        			if (activeDownloadCount <= 0)
		        			{
		        				activeDownloadCount = 0;
	    						saveIfChanged();
                                stopForeground(true);
	        				}
	        			}
            		}
            		// Downloads for another cache file are recorded by AudioCacheUpdater.
            		if (!downloadCurrent)
            		{
						final String toFile = intent.getStringExtra(EXTRA_TO_PATH);
						if (fileName != null && !fileName.isEmpty() &&
							accessUrl != null && !accessUrl.isEmpty() &&
							toFile != null && !toFile.isEmpty())
						{
							final Intent updateIntent = new Intent("com.ObvoVio.tamer.AudioCacheUpdater.action.SET_DOWNLOADED",
																   null,
																   getApplicationContext(),
																   AudioCacheUpdater.class);
							// Copies all of the downloader's extras, such as AUTOPLAY and
							// AUTOPLAY_INTENT, then sets the target cache file name, the KEY and
							// the PATH.
							updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
							updateIntent.putExtra(EXTRA_KEY, accessUrl);
							updateIntent.putExtra(EXTRA_PATH, toFile);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
			        	}
					}
            	}
            }
            else if ("com.ObvoVio.tamer.FileDownloader.broadcast.PROGRESS".equals(action))
            {
        		final String accessUrl = intent.getStringExtra(EXTRA_FROM_URI);
        		if (accessUrl != null && accessUrl.length() > 0 && (downloadCurrent || cache.isItemReady(accessUrl)))
            	{
                	// Missing extras default to 0. Both values are cast to int for setProgress.
                	final long downloaded = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                	final long total =      intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

        			String text = "";
					final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					if (toPath != null)
					{
						// The notification text is the last path segment. Example:
						// "/data/cache/track.mp3" gives "track.mp3". A backslash is tried only
						// when there is no slash, and a path with neither is used whole.
						int slash = toPath.lastIndexOf('/');
						if (slash < 0)
						{
							slash = toPath.lastIndexOf('\\');
						}
						if (slash >= 0)
						{
							text = toPath.substring(slash+1);
						}
						else
						{
							text = toPath;
						}
					}
                    final Notification notification = getProgressNotificationBuilder()
                            .setContentText(text)
                            .setProgress((int)total, (int)downloaded, false)
                            .build();

                    // Posts under the foreground notification's id, so the progress replaces the
                    // notification that startForeground put up.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.ObvoVio.tamer.FileDownloader.broadcast.CANCELLED".equals(action))
            {
        		final String accessUrl = intent.getStringExtra(EXTRA_FROM_URI);
        		// Accepted cancellations set CANCELLED and count down only for the current file or
        		// a pending URL; no cancel broadcast is sent.
        		if (accessUrl != null && accessUrl.length() > 0 && (downloadCurrent || cache.isItemReady(accessUrl)))
        		{
            		cache.setItemStatus(accessUrl, CacheItem.Status.CANCELLED);
            		final boolean countDown = downloadCurrent || isPending(accessUrl);
            		if (pendingUrls != null)
            		{
            			pendingUrls.remove(accessUrl);
            			if (pendingUrls.isEmpty())
            			{
            				pendingUrls = null;
            			}
            		}
        			if (countDown)
        			{
	        			activeDownloadCount--;
	        			if (activeDownloadCount <= 0)
	        			{
	        				activeDownloadCount = 0;
    						saveIfChanged();
                            stopForeground(true);
	        			}
        			}
        		}
            }
            else if ("com.ObvoVio.tamer.FileDownloader.broadcast.ERROR".equals(action))
            {
        		final String accessUrl = intent.getStringExtra(EXTRA_FROM_URI);
        		// Sets ERROR on the item. The downloader's message is sent in EXTRA_FILE when
        		// present; otherwise a generic ERROR with an empty EXTRA_FILE is sent.
        		if (accessUrl != null && accessUrl.length() > 0 && (downloadCurrent || cache.isItemReady(accessUrl)))
        		{
            		cache.setItemStatus(accessUrl, CacheItem.Status.ERROR);
                    final String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (msg != null && msg.length() > 0)
                    {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_FILE, msg);
                        localBroadcastManager.sendBroadcast(errorIntent);
	                }
                    else
                    {
	                    broadcastError();
	                }
            		final boolean countDown = downloadCurrent || isPending(accessUrl);
            		if (pendingUrls != null)
            		{
            			pendingUrls.remove(accessUrl);
            			if (pendingUrls.isEmpty())
            			{
            				pendingUrls = null;
            			}
            		}
        			if (countDown)
        			{
	        			activeDownloadCount--;
	        			if (activeDownloadCount <= 0)
	        			{
	        				activeDownloadCount = 0;
    						saveIfChanged();
                            stopForeground(true);
	        			}
        			}
        		}
            }
        }
    }

    /**
     * Acts only on the broadcast for the save in progress; a broadcast for any other name is
     * ignored. Every outcome clears the guard name and then runs a queued load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	final String action = intent.getAction();
        	if ("com.ObvoVio.tamer.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
        		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        		if (fileName != null && fileName.equals(savingFileName))
        		{
        			// Marks the cache as saved. Example: a save confirmed at 8000 ms after the
        			// last change at 7000 ms makes isSaveNeeded false.
        			lastSaveTime = System.currentTimeMillis();
				    broadcastSaved(fileName);
        			savingFileName = "";
					// Do the queued load, if there is one.
        			if (queuedFileName != null && queuedFileName.length() > 0)
        			{
						startLoader(queuedFileName);
        				queuedFileName = "";
        			}
        		}
        	}
        	else if ("com.ObvoVio.tamer.AudioCacheSaver.broadcast.CANCELLED".equals(action))
        	{
        		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        		if (fileName != null && fileName.equals(savingFileName))
        		{
				    broadcastCancelled(fileName);
        			savingFileName = "";
					// Do the queued load, if there is one.
        			if (queuedFileName != null && queuedFileName.length() > 0)
        			{
						startLoader(queuedFileName);
        				queuedFileName = "";
        			}
        		}
        	}
        	else if ("com.ObvoVio.tamer.AudioCacheSaver.broadcast.ERROR".equals(action))
        	{
        		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        		if (fileName != null && fileName.equals(savingFileName))
        		{
				    broadcastError();
        			savingFileName = "";
					// Do the queued load, if there is one.
        			if (queuedFileName != null && queuedFileName.length() > 0)
        			{
						startLoader(queuedFileName);
        				queuedFileName = "";
        			}
        		}
        	}
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes, chosen by MERGE_AND_DELETE. In normal mode, a
     * load of the current file is adopted through switchCache. In merge-and-delete mode, another
     * file's loaded map absorbs the current map, takes over the current name, and the loaded file
     * is deleted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        	final String action = intent.getAction();
        	if ("com.ObvoVio.tamer.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
        		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        		if (fileName != null && fileName.length() > 0)
        		{
        			// In this mode the map loaded under fileName absorbs the current map. It is
        			// then registered under currentFileName, so the current name now refers to the
        			// merged data. The loaded file is deleted, flagged as not found in preferences
        			// and removed from the registry before LOADED is broadcast.
        			if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
        			{
        				if (!fileName.equals(currentFileName))
        				{
				        	final AudioCacheMap newCache = AudioCacheService.getCacheMap(fileName);
				    		if (newCache != null)
				    		{
				            	newCache.evictListener = evictionListener;
				            	newCache.statusListener = statusListener;
				                if (newCache != cache && cache != null)
				        		{
				                	// Merge anything from the previous cache.
				                	newCache.merge(cache);
				        		}
				    			cache = newCache;
			
				    			AudioCacheService.registerCacheMap(currentFileName, cache);
				    			
				            	// Delete the loaded cache file.
				            	final File localFile = getFileStreamPath(fileName);
				            	final String fileToDelete = localFile.getAbsolutePath();
				        		if (localFile.exists())
    		            		{
								    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
								    {
								        @Override
										public final void onDeleted(final boolean result)
										{
										}
								    }).execute(fileToDelete);
    		            		}

				        		markNotFound(AudioCacheService.this, fileName);
				        		if (cacheMaps != null)
				            	{
				            		cacheMaps.remove(fileName);
				            	}

				        		// Broadcast finished.
				        		lastLoadTime = System.currentTimeMillis();
				        		broadcastLoaded(fileName);
				    		}
        				}
        			}
        			else if (fileName.equals(currentFileName))
        			{
        				// Adopts the loaded map and merges in any items gathered while the load
        				// was running. A LOADED broadcast for a name that is not current is
        				// ignored, and loadingFileName stays set.
        				switchCache(fileName, true);
    					if (fileName.equals(queuedFileName))
    			        {
    			        	queuedFileName = "";
    			        }

    					// Broadcast finished.
			    		lastLoadTime = System.currentTimeMillis();
					    broadcastLoaded(fileName);
    					loadingFileName = "";
        			}
        		}
        	}
        	else if ("com.ObvoVio.tamer.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        	{
        		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        		// Only the load in progress is reported as cancelled, and its guard is cleared so
        		// it can be requested again.
        		if (fileName != null && fileName.equals(loadingFileName))
        		{
				    broadcastCancelled(fileName);
					loadingFileName = "";
        		}
        	}
        	else if ("com.ObvoVio.tamer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
        	{
        		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        		// In merge-and-delete mode, a missing file is only recorded in preferences, with
        		// no broadcast. In normal mode, the awaited load reports a generic error and its
        		// guard is cleared.
        		if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
        		{
        			markNotFound(AudioCacheService.this, fileName);
        		}
        		else if (fileName != null && fileName.equals(loadingFileName))
        		{
				    broadcastError();
					loadingFileName = "";
        		}
        	}
        	else if ("com.ObvoVio.tamer.AudioCacheLoader.broadcast.ERROR".equals(action))
        	{
        		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        		// Loader errors in merge-and-delete mode are silent. Otherwise only the load in
        		// progress reports an error and clears its guard.
        		if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) &&
        			fileName != null && fileName.equals(loadingFileName))
        		{
				    broadcastError();
					loadingFileName = "";
        		}
        	}
        }
    }

    /**
     * The broadcast helpers all send through LocalBroadcastManager with category DEFAULT, so only
     * receivers registered in this process get them.
     */
    final void broadcastDownloading(final String fromUri, final String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastDownloaded(final String fromUri, final String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastAlreadyInCache(final String fromUri, final String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String fileName)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String fileName)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String fileName)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty EXTRA_FILE and no message, used when neither a URL nor a message
     * is available.
     */
    final void broadcastError()
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error naming the item's URL in EXTRA_FILE, with a readable message in EXTRA_ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(final String fromUri, final String message)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum constant name, for example "READY", and the item's URL goes
     * in EXTRA_FILE.
     */
    private void broadcastStatusChange(final String fromUri, final CacheItem.Status status)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Static, so it needs the context passed in. Example: "songs.cache" is stored as key
     * "notfound_songs.cache" set to true. apply writes to disk in the background without blocking
     * the caller.
     */
    private static void markNotFound(final Context context, final String fileName)
    {
    	// Remember that this cache file was not found.
    	if (fileName != null && fileName.length() > 0)
    	{
    		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    		if (preferences != null)
    		{
    			final SharedPreferences.Editor editor = preferences.edit();
    			if (editor != null)
    			{
    				editor.putBoolean("notfound_" + fileName, true);
    				editor.apply();
    			}
    		}
    	}
    }

	@Override
	public void setStatusListener(final CacheStatusListener.StatusListener listener)
	{
		// Replaces any earlier listener; passing null stops the forwarding in statusListener.
		externalListener = listener;
	}

	static int getDefaultCacheSize()
	{
   		return DEFAULT_CACHE_SIZE;
	}
}
