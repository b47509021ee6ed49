/*
 * Shows the current playlist's tracks in a two-column grid and plays or describes them. On
 * creation it listens for playlist broadcasts and asks for the saved playlist file to be loaded.
 * When none exists, it builds one from resource arrays and has it expanded and saved, then redraws
 * on the loaded or expanded broadcast. The bound AudioCacheService, null until connected, goes to
 * AudioLoader for playing and for finding cached files. A new details request cancels the previous
 * one held in trackInfoRequest.
 */
package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the current playlist's tracks in a grid. A tap plays a track, a long press
 * shows its details (dialog 2, with the progress dialog 3 while its track info is read).
 */
public class AudioplayerActivity extends Activity {
	static final String PLAYLIST_FILE = "playlist.json";
	static final String AUDIO_CACHE_FILE = "audio_cache";

	String failedTrackId;
	String detailTrackId;
	String detailTitle;
	String detailArtist;
	String detailAlbum;
	String detailGenre;
	String detailComment;
	boolean detailsReady;

	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private RecyclerView.Adapter<TrackHolder> adapter;
	private View detailsView;
	private AsyncTask<Void, Void, Runnable> trackInfoRequest;
	private AudioCacheService audioCache;

	private final ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The unchecked cast assumes the service returns a ServiceBinder; the cache file is
			// selected as soon as the connection exists.
			audioCache = ((ServiceBinder<AudioCacheService>)binder).getService();
			audioCache.selectFile(AUDIO_CACHE_FILE);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Taps while disconnected pass null to AudioLoader, which then finds no cached file
			// and starts no download.
			audioCache = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (PlaylistManager.PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				// No saved playlist yet: make one from the app's track list and save it
				PlaylistManager.setCurrentPlaylist(new Playlist(getPackageName(), getString(R.string.app_name)));
				// The new playlist is expanded from the four resource arrays and saved to
				// PLAYLIST_FILE, so a later load finds it.
				startService(new Intent(PlaylistManager.ACTION_EXPAND, null, AudioplayerActivity.this, PlaylistManager.class)
						.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
						.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
						.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
						.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
						.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
						.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
			} else {
				// Loaded and expanded broadcasts both mean the current playlist may have changed,
				// so the grid is refilled from it.
				showTracks();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		RecyclerView grid = findViewById(R.id.tracks);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		adapter = new TrackAdapter();
		grid.setAdapter(adapter);
		// Shows any playlist already in memory at once, before the load reports back.
		showTracks();

		IntentFilter filter = new IntentFilter(PlaylistManager.PLAYLIST_LOADED);
		filter.addAction(PlaylistManager.PLAYLIST_NOT_LOADED);
		filter.addAction(PlaylistManager.PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registering before the load starts ensures its result broadcast is not sent before
		// anyone listens.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A download started by a tap has finished: play that track
		String trackId = intent.getStringExtra(AudioLoader.EXTRA_AUTOPLAY_TRACK_ID);
		for (AudioItem item : tracks) {
			if (item.trackId.equals(trackId)) {
				play(item);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling first keeps a pending info result from running against a destroyed activity;
		// the receiver and binding from onCreate are then released.
		endTrackInfoRequest();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(audioCacheConnection);
		super.onDestroy();
	}

	private void showTracks() {
		Playlist playlist = PlaylistManager.getCurrentPlaylist();
		tracks.clear();
		if (playlist != null) {
			tracks.addAll(playlist.tracks);
		}
		adapter.notifyDataSetChanged();
	}

	private void play(AudioItem item) {
		// A fresh loader takes the cache service as it is at tap time, which may be null.
		new AudioLoader(this, audioCache).load(item, new TrackLoadListener(this, item));
	}

	void onAudioLoaded(AudioItem item, AudioResult result) {
		AudioService.play(result.player, PlaylistManager.getCurrentPlaylist());
	}

	// Reads the track info off the main thread while dialog 3 shows
	private void showDetails(final AudioItem item) {
		// Cancelling the earlier request keeps a slow older read from showing its details over the
		// new ones.
		endTrackInfoRequest();
		showDialog(3);
		// The cached path is looked up on the main thread; the background work uses only that
		// value.
		final String path = new AudioLoader(this, audioCache).cachedPath(item);
		trackInfoRequest = new AsyncTask<Void, Void, Runnable>() {
			@Override
			protected Runnable doInBackground(Void... nothing) {
				// A "url" track with no downloaded file has nothing to read, so ShowTrackRunnable
				// is returned instead of track info.
				if (AudioItem.TYPE_URL.equals(item.type) && (path == null)) {
					return new ShowTrackRunnable(AudioplayerActivity.this, item);
				}
				try {
					final TrackInfo trackInfo = TrackInfo.read(AudioplayerActivity.this, item, path);
					return new Runnable() {
						@Override
						public void run() {
							new TrackInfoListener(AudioplayerActivity.this, item).onTrackInfo(trackInfo);
						}
					};
				} catch (Exception e) {
					// Any failure, checked or unchecked, becomes TrackErrorRunnable, so the task
					// always yields a Runnable.
					return new TrackErrorRunnable(AudioplayerActivity.this);
				}
			}

			@Override
			protected void onPostExecute(Runnable result) {
				// Runs on the main thread; a task cancelled by endTrackInfoRequest gets
				// onCancelled instead, so its Runnable never runs.
				result.run();
			}
		}.execute();
	}

	void endTrackInfoRequest() {
		if (trackInfoRequest != null) {
			// cancel(false) does not interrupt doInBackground; the read finishes but its result is
			// dropped.
			trackInfoRequest.cancel(false);
			trackInfoRequest = null;
		}
	}

	// Puts the detail fields into what dialog 2 shows
	void updateTrackDetails() {
		// Until dialog 2 exists there is no view to fill; onCreateDialog calls this again after
		// inflating one.
		if (detailsView != null) {
			((TextView)detailsView.findViewById(R.id.detail_title)).setText(detailTitle);
			((TextView)detailsView.findViewById(R.id.detail_artist)).setText(getString(R.string.detail_artist, detailArtist));
			((TextView)detailsView.findViewById(R.id.detail_album)).setText(getString(R.string.detail_album, detailAlbum));
			((TextView)detailsView.findViewById(R.id.detail_genre)).setText(getString(R.string.detail_genre, detailGenre));
		}
	}

	// Drops the old dialog 2, so that the next showDialog(2) shows the new details
	void prepareDetailsDialog() {
		removeDialog(2);
		detailsView = null;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// The fresh view is filled from the detail fields at creation, so fields set before
			// showDialog(2) appear.
			detailsView = getLayoutInflater().inflate(R.layout.track_details, null);
			updateTrackDetails();
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_details)
					.setView(detailsView)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		if (id == 3) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.reading_track_info));
			progressDialog.setIndeterminate(true);
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	private static final class TrackHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		TrackHolder(View view) {
			super(view);
			title = view.findViewById(R.id.track_title);
			description = view.findViewById(R.id.track_description);
		}
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			final AudioItem item = tracks.get(position);
			holder.title.setText(item.title);
			holder.description.setText(item.description);
			// Listeners are set on every bind, so a recycled holder acts on the track now at its
			// position.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					play(item);
				}
			});
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					showDetails(item);
					// Returning true consumes the long press, so no click follows it.
					return true;
				}
			});
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}
}
