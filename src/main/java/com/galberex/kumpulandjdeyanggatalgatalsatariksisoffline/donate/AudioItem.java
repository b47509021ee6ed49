package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

/**
 * One track of a playlist. trackId is an asset name for type "asset" and a URI for type "url".
 */
public class AudioItem {
	static final String TYPE_ASSET = "asset";
	static final String TYPE_URL = "url";

	final String trackId;
	final String title;
	final String description;
	final String type;

	AudioItem(String trackId, String title, String description, String type) {
		this.trackId = trackId;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
