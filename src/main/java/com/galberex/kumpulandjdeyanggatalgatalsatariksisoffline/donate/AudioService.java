package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import android.media.MediaPlayer;

/**
 * The playback side: holds the media player now playing and the playlist that playback belongs
 * to. The playlist services report loaded and expanded playlists here.
 */
final class AudioService {
	static MediaPlayer player;
	private static Playlist playlist;

	private AudioService() {
	}

	// Plays a prepared player in place of what was playing
	static synchronized void play(MediaPlayer prepared, Playlist from) {
		stop();
		player = prepared;
		playlist = from;
		player.start();
	}

	// A loaded playlist replaces the one playback belongs to
	static synchronized void onPlaylistLoaded(Playlist loaded) {
		if (loaded != playlist) {
			stop();
		}
		playlist = loaded;
	}

	// Gets the playlist as it was before expansion; playback from it ends
	static synchronized void onPlaylistExpanded(Playlist expanded) {
		if (expanded == playlist) {
			stop();
			playlist = null;
		}
	}

	private static void stop() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
