package com.ObvoVio.tamer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
    // Action prefix
    private static final String ACTION_PREFIX = "com.ObvoVio.tamer.Audioplayer_1600543923_ba5d55b482.PlaylistManager.";
    // Extra prefix
    private static final String EXTRA_PREFIX = "com.ObvoVio.tamer.PlaylistManager.";
    // Status shared preferences
    private static final String STATUS_SHARED_PREFERENCES = "com.ObvoVio.tamer.Audioplayer_1600543923_ba5d55b482.PlaylistManager";
    /**
     * Stored values are PlaylistStatus names read back with valueOf, so renaming an enum constant
     * makes getStatus throw IllegalArgumentException on a value that is already stored.
     */
    private static final String STATUS = "STATUS";
    // Broadcast actions
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    // Actions
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Extras
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    // Variables
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives each service instance. It is replaced only after a load or
     * expand succeeds, and ACTION_SAVE reads it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    public PlaylistManager() {
        super(PlaylistManager.class.getSimpleName());
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a read or write that is not a save is marked
        // cancelled when the service goes away.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.state == Playlist.PlaylistFile.PlaylistFileState.READING || playlistLoader.state == Playlist.PlaylistFile.PlaylistFileState.WRITING)) {
            playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.EXPANDING || playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.CANCELLING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the calling thread because onHandleIntent runs queued
            // intents one at a time. The volatile fields let the worker thread see the flag and
            // states while a task is running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent still goes to the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * {@inheritDoc}
     *
     * Loads, expands or saves a playlist depending on the intent action.
     *
     * Cancelling while loading or expanding will not save any part of the
     * playlist.
     *
     * If any errors occur, the current status is sent in a broadcast intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist newPlaylist = null;
                // A null or empty filename fails before anything is read, and the error broadcast
                // carries no filename.
                if (filename != null && !"".equals(filename)) {
                    newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked after loading, so a playlist that loaded fully is still
                // thrown away.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (newPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    // It stays LOADING if the loader ended in its ERROR state without throwing.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String oldPlaylistId = oldPlaylist.id;
                    // Callers must supply all four ids. The default 0 is not a valid resource id,
                    // and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING after the expanded broadcast.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the old id and name, and the fields copied below
                            // carry over the rest of the old playlist's metadata.
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.defaultDescription = oldPlaylist.defaultDescription;
                            playlistExpander.playlistId = oldPlaylist.playlistId;
                            playlistExpander.playlistDescription = oldPlaylist.playlistDescription;
                            playlistExpander.venueName = oldPlaylist.venueName;
                            newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // This catches a cancel that arrived while addTracks or build was running.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the old playlist before currentPlaylist is swapped
                        // to the new one.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        // Saving overwrites the EXPANDED status with SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist has been loaded or expanded yet, this ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }
    }
    /**
     * Attempts to load a playlist with the filename specified.
     * @param filename The name of the playlist file to load
     * @param maxAgeMilliseconds The maximum age of file to load in milliseconds
     * @return The loaded {@link Playlist} object or <code>null</code> if the playlist could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // The time is taken before reading, so time spent loading does not count toward the
        // playlist's age.
        long now = System.currentTimeMillis();
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        try {
            // Load playlist
            playlistLoader.load(this, filename);
            // A cancelled or failed read returns null without setting a final status.
            if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistFile.PlaylistFileState.ERROR) {
                // Playlist loaded
                long diff = now - playlistLoader.timestamp;
                // Check for stale playlist
                if (maxAgeMilliseconds <= 0 || (diff >= 0 && diff <= maxAgeMilliseconds)) {
                    playlist = new Playlist(playlistLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must stay
            // first to report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    /**
     * Saves a {@link Playlist} to a playlist file with the name supplied.
     * @param playlist The {@link Playlist} to save
     * @param filename The filename to save the playlist as
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Any invalid argument falls through to the ERROR_SAVING broadcast at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save replaces the loader, so ACTION_CANCEL targets this write. onDestroy skips
            // it because status is SAVING.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                // Unable to write to file
                e.printStackTrace();
            }
        }
        // Reached on invalid arguments or an IOException. A successful save returns before this
        // point.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * FOR INTERNAL USE ONLY
     * Sets and stores the current playlist status
     * @param status The {@link PlaylistStatus} to set
     */
    private void setStatus(PlaylistStatus status) {
        // The status is kept both in the field used by broadcasts and in preferences read by
        // getStatus, which works without a running service.
        this.status = status;
        putStatus(STATUS, status);
    }
    /**
     * FOR INTERNAL USE ONLY
     * Puts a playlist status in the {@link SharedPreferences}
     * @param key The key to set
     * @param status The {@link PlaylistStatus} to set
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATUS_SHARED_PREFERENCES, ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is current before the
                // broadcast that usually follows.
                editor.commit();
            }
        }
    }
    /**
     * Gets the stored {@link PlaylistStatus}
     * @return The stored {@link PlaylistStatus} or {@link PlaylistStatus#UNKNOWN} if none is stored
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_SHARED_PREFERENCES, ContextWrapper.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * Checks if a playlist is currently expanding
     * @param context The {@link Context} calling this method
     * @return <code>true</code> if a {@link Playlist} is currently expanding otherwise <code>false</code>
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    /**
     * Checks if a playlist is loading or expanding
     * @param context The {@link Context} calling this method
     * @return <code>true</code> if a {@link Playlist} is loading or expanding otherwise <code>false</code>
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    /**
     * Checks if a playlist is saving or expanding
     * @param context The {@link Context} calling this method
     * @return <code>true</code> if a {@link Playlist} is saving or expanding otherwise <code>false</code>
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    /**
     * Creates an intent to load a playlist
     * @param context The {@link Context} to link the intent to
     * @param filename The filename of the playlist to load
     * @return The intent that loads the playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(PlaylistManager.ACTION_LOAD, null, context, PlaylistManager.class);
        loadIntent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        // 0 disables the age check, so any existing file is loaded.
        loadIntent.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
    /**
     * Sends a broadcast intent when a {@link Playlist} has been saved
     * @param filename The filename ofthe {@link Playlist} that has been saved
     */
    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(PlaylistManager.BROADCAST_ACTION_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }
    /**
     * Sends a broadcast intent on any error during playlist manager operations
     * @param filename The filename to store in the broadcast intent
     * @param id The playlist id to store in the broadcast intent
     */
    private void broadcastError(String filename, String id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(PlaylistManager.BROADCAST_ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers find the cause in the status name; filename and id are added only when known.
        errorIntent.putExtra(PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (id != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
    /**
     * Gets the name prefix for actions
     * @return The prefix for actions
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
