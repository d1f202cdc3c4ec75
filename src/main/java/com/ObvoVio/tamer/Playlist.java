/*
 * A Playlist holds metadata fields and an unmodifiable track list. PlaylistFile saves it as a JSON
 * object with a save timestamp in an app-private file and loads it back; PlaylistExpander builds a
 * new one from another playlist's metadata and given track arrays. Both helpers have a volatile
 * state that another thread sets to cancel: the loader checks it between buffer reads and before
 * keeping its result, the expander between tracks and in build. Playlist(PlaylistFile, Context)
 * needs a file that loaded successfully or was built from a playlist, since contents is null
 * otherwise.
 */
package com.ObvoVio.tamer;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist
{
	public static class Track
	{
		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		Track(final String file, final String title, final String description, final String trackType)
		{
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	public String id;
	public String name;
	public String defaultDescription;
	public String playlistId;
	public String playlistDescription;
	public String venueName;
	public final List<Track> tracks;

	private Playlist(final List<Track> tracks)
	{
		// unmodifiableList is a view, not a copy; callers pass lists nothing else changes: load's
		// new list, build's copy, or another playlist's already unmodifiable list.
		this.tracks = Collections.unmodifiableList(tracks);
	}

	/**
	 * The playlist that a loaded file holds.
	 */
	public Playlist(final PlaylistFile file, final Context context)
	{
		// The loaded playlist's track list is shared; metadata fields are copied one by one.
		this(file.contents.tracks);
		id = file.contents.id;
		name = file.contents.name;
		defaultDescription = file.contents.defaultDescription;
		playlistId = file.contents.playlistId;
		playlistDescription = file.contents.playlistDescription;
		venueName = file.contents.venueName;
	}

	/**
	 * Reads and writes one playlist as an app-private file holding a JSON object.
	 */
	public static class PlaylistFile
	{
		public enum PlaylistFileState
		{
			IDLE, READING, WRITING, DONE, CANCELLED, ERROR
		}

		/**
		 * Volatile so a cancel set from another thread is seen by the read loop.
		 */
		volatile PlaylistFileState state = PlaylistFileState.IDLE;
		/**
		 * When the file was saved, in milliseconds since the epoch.
		 */
		long timestamp;
		/**
		 * Null after PlaylistFile() until a load succeeds.
		 */
		private Playlist contents;

		public PlaylistFile()
		{
		}

		public PlaylistFile(final Playlist playlist)
		{
			contents = playlist;
		}

		public boolean isCancelled()
		{
			return state == PlaylistFileState.CANCELLED;
		}

		/**
		 * Content that can't be understood ends in the ERROR state, without throwing; a cancel
		 * keeps nothing.
		 */
		public void load(final Context context, final String filename) throws IOException
		{
			state = PlaylistFileState.READING;
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// A missing file throws FileNotFoundException out of load and leaves the state
			// READING.
			try (InputStream in = context.openFileInput(filename))
			{
				final byte[] buffer = new byte[8192];
				// A cancel stops reading at the next buffer; the partial bytes are still parsed,
				// but the checks below keep nothing.
				for (int n; !isCancelled() && (n = in.read(buffer)) > 0; )
				{
					bytes.write(buffer, 0, n);
				}
			}
			final Playlist playlist;
			final long savedAt;
			try
			{
				final JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				// A file without "timestamp" or "tracks" fails with JSONException and ends in
				// ERROR.
				savedAt = json.getLong("timestamp");
				final JSONArray array = json.getJSONArray("tracks");
				final List<Track> tracks = new ArrayList<>();
				for (int i = 0; i < array.length(); i++)
				{
					final JSONObject track = array.getJSONObject(i);
					tracks.add(new Track(string(track, "file"), string(track, "title"), string(track, "description"), string(track, "trackType")));
				}
				playlist = new Playlist(tracks);
				playlist.id = string(json, "id");
				playlist.name = string(json, "name");
				playlist.defaultDescription = string(json, "defaultDescription");
				playlist.playlistId = string(json, "playlistId");
				playlist.playlistDescription = string(json, "playlistDescription");
				playlist.venueName = string(json, "venueName");
			}
			catch (JSONException e)
			{
				// A cancel keeps CANCELLED instead of being overwritten by ERROR, so the caller's
				// isCancelled check still sees it.
				if (!isCancelled())
				{
					state = PlaylistFileState.ERROR;
				}
				return;
			}
			// contents, timestamp and state change together only here; a failed or cancelled load
			// keeps the earlier contents and timestamp.
			if (!isCancelled())
			{
				contents = playlist;
				timestamp = savedAt;
				state = PlaylistFileState.DONE;
			}
		}

		public void save(final Context context, final String filename) throws IOException
		{
			state = PlaylistFileState.WRITING;
			// The timestamp is set before writing and stays even if the write throws, in which
			// case the state stays WRITING.
			timestamp = System.currentTimeMillis();
			final JSONObject json = new JSONObject();
			try
			{
				final JSONArray tracks = new JSONArray();
				for (final Track track : contents.tracks)
				{
					tracks.put(new JSONObject()
							.put("file", track.file)
							.put("title", track.title)
							.put("description", track.description)
							.put("trackType", track.trackType));
				}
				json.put("timestamp", timestamp)
						.put("id", contents.id)
						.put("name", contents.name)
						.put("defaultDescription", contents.defaultDescription)
						.put("playlistId", contents.playlistId)
						.put("playlistDescription", contents.playlistDescription)
						.put("venueName", contents.venueName)
						.put("tracks", tracks);
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
			state = PlaylistFileState.DONE;
		}

		/**
		 * A value that was null when written is missing, and reads back as null.
		 */
		private static String string(final JSONObject json, final String key)
		{
			// isNull is true for a missing key or a JSON null; a present non-string value comes
			// back as its text, e.g. 5 becomes "5".
			return json.isNull(key) ? null : json.optString(key);
		}
	}

	/**
	 * Builds a new playlist with another playlist's id and metadata and the tracks it is given.
	 */
	public static class PlaylistExpander
	{
		public enum PlaylistExpanderState
		{
			EXPANDING, CANCELLING, EXPANDED
		}

		/**
		 * Starts EXPANDING; build sets EXPANDED.
		 */
		volatile PlaylistExpanderState state = PlaylistExpanderState.EXPANDING;
		public String defaultDescription;
		public String playlistId;
		public String playlistDescription;
		public String venueName;
		private final String id;
		private final String name;
		private final List<Track> tracks = new ArrayList<>();

		public PlaylistExpander(final String id, final String name)
		{
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds a track for each file, reading the other arrays at the same index.
		 */
		public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes)
		{
			// Every other array must be at least as long as files: with 3 files and 2 titles,
			// index 2 throws ArrayIndexOutOfBoundsException. Extra entries are ignored.
			for (int i = 0; i < files.length && !isCancelled(); i++)
			{
				tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		public void cancel()
		{
			// Sets CANCELLING from any state, including after build.
			state = PlaylistExpanderState.CANCELLING;
		}

		public boolean isCancelled()
		{
			return state == PlaylistExpanderState.CANCELLING;
		}

		/**
		 * The new playlist, or null once cancelled.
		 */
		public Playlist build()
		{
			if (isCancelled())
			{
				return null;
			}
			// The tracks are copied, so later addTracks calls leave the built playlist unchanged.
			final Playlist playlist = new Playlist(new ArrayList<>(tracks));
			playlist.id = id;
			playlist.name = name;
			playlist.defaultDescription = defaultDescription;
			playlist.playlistId = playlistId;
			playlist.playlistDescription = playlistDescription;
			playlist.venueName = venueName;
			state = PlaylistExpanderState.EXPANDED;
			return playlist;
		}
	}
}
