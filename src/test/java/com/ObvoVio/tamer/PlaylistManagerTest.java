/*
 * Tests PlaylistManager by calling onHandleIntent directly on a Robolectric-built service, then
 * checking the local broadcasts it sends, the static current playlist and the playlist held by
 * AudioService. Each test starts with both statics cleared and a Broadcasts recorder registered
 * for the loaded, not-loaded, expanded, saved and error actions, and destroys the service
 * afterwards. A playlist must be written with SAVE before it can be loaded, since loading reads a
 * named file from the service's file storage. Statuses are read from the last broadcast, which
 * must be of the expected action.
 */
package com.ObvoVio.tamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private static final String ERROR = PlaylistManager.BROADCAST_ACTION_ERROR;

	private ServiceController<PlaylistManager> controller;
	private PlaylistManager manager;
	private Broadcasts broadcasts;

	@Before
	public void createManager()
	{
		// Both playlists are static and outlive the service instance, so clearing them stops a
		// playlist from an earlier test from showing up here.
		PlaylistManager.setCurrentPlaylist(null);
		AudioService.onPlaylistLoaded(null);
		controller = Robolectric.buildService(PlaylistManager.class).create();
		manager = controller.get();
		broadcasts = new Broadcasts(PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED,
				PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED,
				PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED,
				PlaylistManager.BROADCAST_ACTION_SAVED, ERROR);
	}

	@After
	public void destroyManager()
	{
		controller.destroy();
	}

	private static Intent action(final String action)
	{
		// Builds a command intent from the manager's prefix, so action("SAVE") gives the prefix
		// followed by "action.SAVE".
		return new Intent(PlaylistManager.getActionPrefix() + "action." + action);
	}

	private String status(final String action)
	{
		// Broadcasts.last first runs the main looper and asserts that the newest broadcast has
		// this action, so a wrong action fails here before the status is read.
		return broadcasts.last(action).getStringExtra(PlaylistManager.EXTRA_STATUS);
	}

	private static List<String> files(final Playlist playlist)
	{
		final List<String> files = new ArrayList<>();
		for (final Playlist.Track track : playlist.tracks)
		{
			files.add(track.file);
		}
		return files;
	}

	/**
	 * Saves a playlist with id "p1", venue "Hall" and the track "intro.mp3" under the file name.
	 */
	private void savePlaylist(final String filename)
	{
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "First");
		expander.venueName = "Hall";
		PlaylistManager.setCurrentPlaylist(expander.addTracks(new String[] {"intro.mp3"},
				new String[] {"Intro"}, new String[] {"Opening"}, new String[] {"audio"}).build());
		// SAVE writes the static current playlist, so it is set only for this call and cleared
		// after it; a later load must then read the file to get a playlist back.
		manager.onHandleIntent(action("SAVE").putExtra(PlaylistManager.EXTRA_FILENAME, filename));
		PlaylistManager.setCurrentPlaylist(null);
	}

	private void load(final String filename, final long maxAge)
	{
		// In these tests a maximum age of 0 still loads a fresh file, while 10 ms after a 20 ms
		// sleep is refused.
		manager.onHandleIntent(PlaylistManager.createLoadIntent(manager, filename)
				.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge));
	}

	@Test
	public void loadsASavedPlaylist() throws Exception
	{
		savePlaylist("list.json");
		manager.onHandleIntent(PlaylistManager.createLoadIntent(manager, "list.json"));

		assertEquals("p1", broadcasts.last(PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED)
				.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
		final Playlist loaded = PlaylistManager.getCurrentPlaylist();
		assertEquals(List.of("intro.mp3"), files(loaded));
		assertEquals("Hall", loaded.venueName);
		assertSame(loaded, AudioService.getPlaylist());
		assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(manager));

		// The sleep makes the saved file at least 20 ms old, so a 10 ms maximum age is exceeded
		// and the not-loaded broadcast carries STALE.
		Thread.sleep(20);
		load("list.json", 10);
		assertEquals("STALE", status(PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED));
		load("missing.json", 0);
		assertEquals("NOT_FOUND", status(PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED));
		// An empty file name is sent on the error action, not the not-loaded one.
		load("", 0);
		assertEquals("ERROR_LOADING", status(ERROR));
	}

	@Test
	public void loadOfContentThatIsNoPlaylistIsNotLoaded() throws Exception
	{
		try (OutputStream out = manager.openFileOutput("bad.json", 0))
		{
			// JSON holding only an id is read but gives no playlist, so the not-loaded broadcast
			// carries LOADING.
			out.write("{\"id\":\"x\"}".getBytes(StandardCharsets.UTF_8));
		}
		load("bad.json", 0);
		assertEquals("LOADING", status(PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED));
	}

	@Test
	public void expandsTheCurrentPlaylistFromTheArrays()
	{
		final Resources resources = manager.getResources();
		// With no playlist loaded, EXPAND fails with ERROR_EXPANDING.
		manager.onHandleIntent(action("EXPAND"));
		assertEquals("ERROR_EXPANDING", status(ERROR));

		savePlaylist("list.json");
		load("list.json", 0);
		// The four array ids give the tracks' files, titles, descriptions and types; with saving
		// turned on, the result is written to expanded.json, which is loaded back at the end of
		// the test.
		manager.onHandleIntent(action("EXPAND")
				.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
				.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
				.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
				.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
				.putExtra(PlaylistManager.EXTRA_FILENAME, "expanded.json"));

		// SAVED must be the newest broadcast, so the expanded broadcast only has to appear
		// somewhere earlier in the list.
		broadcasts.last(PlaylistManager.BROADCAST_ACTION_SAVED);
		assertTrue(broadcasts.actions().contains(PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED));
		final Playlist expanded = PlaylistManager.getCurrentPlaylist();
		assertEquals("p1", expanded.id);
		assertEquals("Hall", expanded.venueName);
		// The files follow the resource array in order, while id and venue are kept from the
		// playlist that was loaded.
		assertEquals(List.of(resources.getStringArray(R.array.playlist_files)), files(expanded));
		assertEquals(resources.getStringArray(R.array.playlist_titles)[1], expanded.tracks.get(1).title);
		assertSame(expanded, AudioService.getPlaylist());

		load("expanded.json", 0);
		assertEquals(files(expanded), files(PlaylistManager.getCurrentPlaylist()));
	}

	@Test
	public void savesTheCurrentPlaylist()
	{
		// Nothing is current, so this save fails with ERROR_SAVING.
		manager.onHandleIntent(action("SAVE").putExtra(PlaylistManager.EXTRA_FILENAME, "none.json"));
		assertEquals("ERROR_SAVING", status(ERROR));

		savePlaylist("saved.json");
		assertEquals("saved.json", broadcasts.last(PlaylistManager.BROADCAST_ACTION_SAVED)
				.getStringExtra(PlaylistManager.EXTRA_FILENAME));
		assertTrue(manager.getFileStreamPath("saved.json").exists());
	}

	@Test
	public void cancelEndsTheNextLoad()
	{
		savePlaylist("list.json");
		// CANCEL goes through onStartCommand rather than onHandleIntent; the next load then ends
		// with CANCELLED_LOADING and leaves no current playlist.
		manager.onStartCommand(action("CANCEL"), 0, 1);
		load("list.json", 0);
		assertEquals("CANCELLED_LOADING", status(ERROR));
		assertNull(PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void statusIsReadBackFromAnotherContext()
	{
		// The application is a different Context from the service, so these checks show that the
		// status can be read without the service instance.
		final ContextWrapper other = RuntimeEnvironment.getApplication();
		savePlaylist("list.json");
		load("list.json", 0);
		try
		{
			// EXPAND without array ids throws Resources.NotFoundException, and the status left
			// behind is still EXPANDING, which all three checks count.
			manager.onHandleIntent(action("EXPAND"));
			fail("expanded without array ids");
		}
		catch (Resources.NotFoundException expected)
		{
			assertEquals(PlaylistStatus.EXPANDING, PlaylistManager.getStatus(other));
			assertTrue(PlaylistManager.isExpanding(other));
			assertTrue(PlaylistManager.isLoadingOrExpanding(other));
			assertTrue(PlaylistManager.isSavingOrExpanding(other));
		}
		// A later successful SAVE replaces that status with SAVED, which none of the three checks
		// counts.
		manager.onHandleIntent(action("SAVE").putExtra(PlaylistManager.EXTRA_FILENAME, "list.json"));
		assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(other));
		assertFalse(PlaylistManager.isExpanding(other));
		assertFalse(PlaylistManager.isLoadingOrExpanding(other));
		assertFalse(PlaylistManager.isSavingOrExpanding(other));
	}
}
