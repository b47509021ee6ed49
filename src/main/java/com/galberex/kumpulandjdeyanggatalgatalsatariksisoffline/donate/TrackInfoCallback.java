package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

/**
 * Gets the track info read from a track's file; null when the file has none.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
