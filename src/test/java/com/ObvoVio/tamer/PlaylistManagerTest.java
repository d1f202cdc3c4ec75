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
	private static final String ERROR = Audioplayer_1600543923_ba5d55b482_PlaylistManager.BROADCAST_ACTION_ERROR;

	private ServiceController<Audioplayer_1600543923_ba5d55b482_PlaylistManager> controller;
	private Audioplayer_1600543923_ba5d55b482_PlaylistManager manager;
	private Broadcasts broadcasts;

	@Before
	public void createManager()
	{
		Audioplayer_1600543923_ba5d55b482_PlaylistManager.setCurrentPlaylist(null);
		AudioService.onPlaylistLoaded(null);
		controller = Robolectric.buildService(Audioplayer_1600543923_ba5d55b482_PlaylistManager.class).create();
		manager = controller.get();
		broadcasts = new Broadcasts(Audioplayer_1600543923_ba5d55b482_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED,
				Audioplayer_1600543923_ba5d55b482_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED,
				Audioplayer_1600543923_ba5d55b482_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED,
				Audioplayer_1600543923_ba5d55b482_PlaylistManager.BROADCAST_ACTION_SAVED, ERROR);
	}

	@After
	public void destroyManager()
	{
		controller.destroy();
	}

	private static Intent action(final String action)
	{
		return new Intent(Audioplayer_1600543923_ba5d55b482_PlaylistManager.getActionPrefix() + "action." + action);
	}

	private String status(final String action)
	{
		return broadcasts.last(action).getStringExtra(Audioplayer_1600543923_ba5d55b482_PlaylistManager.EXTRA_STATUS);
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
		Audioplayer_1600543923_ba5d55b482_PlaylistManager.setCurrentPlaylist(expander.addTracks(new String[] {"intro.mp3"},
				new String[] {"Intro"}, new String[] {"Opening"}, new String[] {"audio"}).build());
		manager.onHandleIntent(action("SAVE").putExtra(Audioplayer_1600543923_ba5d55b482_PlaylistManager.EXTRA_FILENAME, filename));
		Audioplayer_1600543923_ba5d55b482_PlaylistManager.setCurrentPlaylist(null);
	}

	private void load(final String filename, final long maxAge)
	{
		manager.onHandleIntent(Audioplayer_1600543923_ba5d55b482_PlaylistManager.createLoadIntent(manager, filename)
				.putExtra(Audioplayer_1600543923_ba5d55b482_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge));
	}

	@Test
	public void loadsASavedPlaylist() throws Exception
	{
		savePlaylist("list.json");
		manager.onHandleIntent(Audioplayer_1600543923_ba5d55b482_PlaylistManager.createLoadIntent(manager, "list.json"));

		assertEquals("p1", broadcasts.last(Audioplayer_1600543923_ba5d55b482_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED)
				.getStringExtra(Audioplayer_1600543923_ba5d55b482_PlaylistManager.EXTRA_PLAYLIST_ID));
		final Playlist loaded = Audioplayer_1600543923_ba5d55b482_PlaylistManager.getCurrentPlaylist();
		assertEquals(List.of("intro.mp3"), files(loaded));
		assertEquals("Hall", loaded.venueName);
		assertSame(loaded, AudioService.getPlaylist());
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1600543923_ba5d55b482_PlaylistManager.getStatus(manager));

		Thread.sleep(20);
		load("list.json", 10);
		assertEquals("STALE", status(Audioplayer_1600543923_ba5d55b482_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED));
		load("missing.json", 0);
		assertEquals("NOT_FOUND", status(Audioplayer_1600543923_ba5d55b482_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED));
		load("", 0);
		assertEquals("ERROR_LOADING", status(ERROR));
	}

	@Test
	public void loadOfContentThatIsNoPlaylistIsNotLoaded() throws Exception
	{
		try (OutputStream out = manager.openFileOutput("bad.json", 0))
		{
			out.write("{\"id\":\"x\"}".getBytes(StandardCharsets.UTF_8));
		}
		load("bad.json", 0);
		assertEquals("LOADING", status(Audioplayer_1600543923_ba5d55b482_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED));
	}

	@Test
	public void expandsTheCurrentPlaylistFromTheArrays()
	{
		final Resources resources = manager.getResources();
		manager.onHandleIntent(action("EXPAND"));
		assertEquals("ERROR_EXPANDING", status(ERROR));

		savePlaylist("list.json");
		load("list.json", 0);
		manager.onHandleIntent(action("EXPAND")
				.putExtra(Audioplayer_1600543923_ba5d55b482_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
				.putExtra(Audioplayer_1600543923_ba5d55b482_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(Audioplayer_1600543923_ba5d55b482_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
				.putExtra(Audioplayer_1600543923_ba5d55b482_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
				.putExtra(Audioplayer_1600543923_ba5d55b482_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
				.putExtra(Audioplayer_1600543923_ba5d55b482_PlaylistManager.EXTRA_FILENAME, "expanded.json"));

		broadcasts.last(Audioplayer_1600543923_ba5d55b482_PlaylistManager.BROADCAST_ACTION_SAVED);
		assertTrue(broadcasts.actions().contains(Audioplayer_1600543923_ba5d55b482_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED));
		final Playlist expanded = Audioplayer_1600543923_ba5d55b482_PlaylistManager.getCurrentPlaylist();
		assertEquals("p1", expanded.id);
		assertEquals("Hall", expanded.venueName);
		assertEquals(List.of(resources.getStringArray(R.array.playlist_files)), files(expanded));
		assertEquals(resources.getStringArray(R.array.playlist_titles)[1], expanded.tracks.get(1).title);
		assertSame(expanded, AudioService.getPlaylist());

		load("expanded.json", 0);
		assertEquals(files(expanded), files(Audioplayer_1600543923_ba5d55b482_PlaylistManager.getCurrentPlaylist()));
	}

	@Test
	public void savesTheCurrentPlaylist()
	{
		manager.onHandleIntent(action("SAVE").putExtra(Audioplayer_1600543923_ba5d55b482_PlaylistManager.EXTRA_FILENAME, "none.json"));
		assertEquals("ERROR_SAVING", status(ERROR));

		savePlaylist("saved.json");
		assertEquals("saved.json", broadcasts.last(Audioplayer_1600543923_ba5d55b482_PlaylistManager.BROADCAST_ACTION_SAVED)
				.getStringExtra(Audioplayer_1600543923_ba5d55b482_PlaylistManager.EXTRA_FILENAME));
		assertTrue(manager.getFileStreamPath("saved.json").exists());
	}

	@Test
	public void cancelEndsTheNextLoad()
	{
		savePlaylist("list.json");
		manager.onStartCommand(action("CANCEL"), 0, 1);
		load("list.json", 0);
		assertEquals("CANCELLED_LOADING", status(ERROR));
		assertNull(Audioplayer_1600543923_ba5d55b482_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void statusIsReadBackFromAnotherContext()
	{
		final ContextWrapper other = RuntimeEnvironment.getApplication();
		savePlaylist("list.json");
		load("list.json", 0);
		try
		{
			manager.onHandleIntent(action("EXPAND"));
			fail("expanded without array ids");
		}
		catch (Resources.NotFoundException expected)
		{
			assertEquals(PlaylistStatus.EXPANDING, Audioplayer_1600543923_ba5d55b482_PlaylistManager.getStatus(other));
			assertTrue(Audioplayer_1600543923_ba5d55b482_PlaylistManager.isExpanding(other));
			assertTrue(Audioplayer_1600543923_ba5d55b482_PlaylistManager.isLoadingOrExpanding(other));
			assertTrue(Audioplayer_1600543923_ba5d55b482_PlaylistManager.isSavingOrExpanding(other));
		}
		manager.onHandleIntent(action("SAVE").putExtra(Audioplayer_1600543923_ba5d55b482_PlaylistManager.EXTRA_FILENAME, "list.json"));
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1600543923_ba5d55b482_PlaylistManager.getStatus(other));
		assertFalse(Audioplayer_1600543923_ba5d55b482_PlaylistManager.isExpanding(other));
		assertFalse(Audioplayer_1600543923_ba5d55b482_PlaylistManager.isLoadingOrExpanding(other));
		assertFalse(Audioplayer_1600543923_ba5d55b482_PlaylistManager.isSavingOrExpanding(other));
	}
}
