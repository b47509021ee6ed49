package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The artist, album and genre that a track's file names.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String genre;

	private TrackInfo(String artist, String album, String genre) {
		this.artist = (artist == null) ? "" : artist;
		this.album = (album == null) ? "" : album;
		this.genre = (genre == null) ? "" : genre;
	}

	// Reads the track's file: its asset, or the given path; null when the file names none of them, "" for each one it lacks
	static TrackInfo read(Context context, AudioItem item, String path) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (path != null) {
				retriever.setDataSource(path);
			} else {
				try (AssetFileDescriptor asset = context.getAssets().openFd(item.trackId)) {
					retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				}
			}
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			if ((artist == null) && (album == null) && (genre == null)) {
				return null;
			}
			return new TrackInfo(artist, album, genre);
		} finally {
			retriever.release();
		}
	}
}
