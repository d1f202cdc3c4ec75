package com.ObvoVio.tamer;

/**
 * Keeps the playlist that playback follows, as the playlist manager loads and expands playlists.
 */
final class AudioService
{
	private static volatile Playlist playlist;

	private AudioService()
	{
	}

	static void onPlaylistLoaded(final Playlist loaded)
	{
		playlist = loaded;
	}

	/**
	 * Lets the old playlist go where it was kept, so that the manager's current playlist, the
	 * expanded one, is taken up.
	 */
	static void onPlaylistExpanded(final Playlist oldPlaylist)
	{
		if (playlist == oldPlaylist)
		{
			playlist = null;
		}
	}

	static Playlist getPlaylist()
	{
		final Playlist kept = playlist;
		return kept != null ? kept : PlaylistManager.getCurrentPlaylist();
	}
}
