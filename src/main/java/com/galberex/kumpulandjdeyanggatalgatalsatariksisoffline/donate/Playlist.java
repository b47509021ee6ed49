/*
 * Holds a playlist's metadata and tracks, plus two helpers that produce one: PlaylistLoader reads
 * or writes a private JSON file through fromJson and toJson, and PlaylistExpander builds a
 * playlist from parallel arrays. Each helper has a volatile state that another thread may set to
 * CANCELLED. load and expand make their state changes under the helper's lock and end in DONE only
 * if still RUNNING, so a cancel made while they run is kept.
 */
package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. It is kept as JSON in a file of the app's files dir.
 */
public class Playlist {
	String id;
	String title;
	String creator;
	String location;
	String info;
	String image;
	/**
	 * Filled in order by fromJson or expand.
	 */
	final List<AudioItem> tracks = new ArrayList<AudioItem>();

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Reads a playlist file (load, getPlaylist) or writes one (save). Setting state to CANCELLED
	 * before or during load leaves it cancelled and its result unused.
	 */
	static class PlaylistLoader {
		enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so a cancel set from another thread is seen by the loading thread.
		 */
		volatile State state = State.PENDING;
		/**
		 * The file's modification time, set only when a load completes.
		 */
		long lastModified;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isPending() { return state == State.PENDING; }
		boolean isRunning() { return state == State.RUNNING; }
		boolean isCancelled() { return state == State.CANCELLED; }
		boolean hasFailed() { return state == State.FAILED; }

		// Throws FileNotFoundException when the file is absent
		void load(Context context, String name) throws IOException {
			// A loader cancelled before load returns without reading and without throwing.
			if (!start()) {
				return;
			}
			try {
				File file = context.getFileStreamPath(name);
				// The buffer is sized from the file length; for a missing file the length is 0 and
				// FileInputStream then throws FileNotFoundException.
				byte[] bytes = new byte[(int)file.length()];
				try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
					in.readFully(bytes);
				}
				// fromJson throws JSONException when "tracks" is missing.
				Playlist read = fromJson(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
				synchronized (this) {
					// A loader cancelled during the read keeps its old playlist and lastModified.
					if (state == State.RUNNING) {
						lastModified = file.lastModified();
						playlist = read;
						state = State.DONE;
					}
				}
			} catch (IOException | JSONException e) {
				// fail leaves CANCELLED in place, and a JSONException is wrapped so callers only
				// need to catch IOException.
				fail();
				throw e instanceof IOException ? (IOException)e : new IOException(e);
			}
		}

		Playlist getPlaylist(Context context) {
			return playlist;
		}

		void save(Context context, String name) throws IOException {
			start();
			// MODE_PRIVATE replaces any existing file, so the whole JSON is written each time.
			try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
				out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
				state = State.DONE;
			} catch (IOException | JSONException e) {
				fail();
				throw e instanceof IOException ? (IOException)e : new IOException(e);
			}
		}

		// Moves a pending loader to RUNNING; false when it was cancelled first
		private synchronized boolean start() {
			if (state == State.CANCELLED) {
				return false;
			}
			// Any state other than CANCELLED moves to RUNNING, so a DONE or FAILED loader can load
			// again.
			state = State.RUNNING;
			return true;
		}

		private synchronized void fail() {
			if (state != State.CANCELLED) {
				state = State.FAILED;
			}
		}
	}

	/**
	 * Builds a playlist with the given id, title and metadata from parallel arrays of track
	 * files, titles, descriptions and types.
	 */
	static class PlaylistExpander {
		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		String creator;
		String location;
		String info;
		String image;
		private final Playlist playlist;
		/**
		 * Volatile so the loop in expand sees a cancel from another thread.
		 */
		private volatile State state = State.PENDING;

		PlaylistExpander(String id, String title) {
			playlist = new Playlist(id, title);
		}

		boolean isPending() { return state == State.PENDING; }
		boolean isRunning() { return state == State.RUNNING; }
		boolean isCancelled() { return state == State.CANCELLED; }

		synchronized void cancel() {
			state = State.CANCELLED;
		}

		/**
		 * titles, descriptions and trackTypes are indexed up to files.length, so each must be at
		 * least that long.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			synchronized (this) {
				if (state == State.CANCELLED) {
					return this;
				}
				state = State.RUNNING;
			}
			// Metadata is copied when expand runs, so the fields must be set before the call.
			playlist.creator = creator;
			playlist.location = location;
			playlist.info = info;
			playlist.image = image;
			// A cancel stops adding tracks, leaving a partial list that build then hides by
			// returning null.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			synchronized (this) {
				if (state == State.RUNNING) {
					state = State.DONE;
				}
			}
			return this;
		}

		// The expanded playlist, or null when the expansion did not complete
		Playlist build() {
			// A cancelled, pending or running expander gives null; only a completed one gives the
			// playlist.
			return state == State.DONE ? playlist : null;
		}
	}

	/**
	 * Uses the same keys that fromJson reads; JSONObject.put with a null value stores no key, and
	 * fromJson reads a missing key back as null.
	 */
	private static JSONObject toJson(Playlist playlist) throws JSONException {
		JSONArray tracks = new JSONArray();
		for (AudioItem item : playlist.tracks) {
			tracks.put(new JSONObject().put("trackId", item.trackId).put("title", item.title)
					.put("description", item.description).put("type", item.type));
		}
		return new JSONObject().put("id", playlist.id).put("title", playlist.title)
				.put("creator", playlist.creator).put("location", playlist.location)
				.put("info", playlist.info).put("image", playlist.image).put("tracks", tracks);
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		// optString with a null fallback gives null for an absent key, while getJSONArray below
		// makes "tracks" required.
		Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null));
		playlist.creator = json.optString("creator", null);
		playlist.location = json.optString("location", null);
		playlist.info = json.optString("info", null);
		playlist.image = json.optString("image", null);
		JSONArray tracks = json.getJSONArray("tracks");
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			playlist.tracks.add(new AudioItem(track.optString("trackId", null), track.optString("title", null),
					track.optString("description", null), track.optString("type", null)));
		}
		return playlist;
	}
}
