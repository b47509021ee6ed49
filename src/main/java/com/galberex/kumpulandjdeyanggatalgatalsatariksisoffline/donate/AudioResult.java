package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import android.media.MediaPlayer;

/**
 * What AudioLoader hands over: a player prepared with the track.
 */
final class AudioResult {
	final MediaPlayer player;

	AudioResult(MediaPlayer player) {
		this.player = player;
	}
}
