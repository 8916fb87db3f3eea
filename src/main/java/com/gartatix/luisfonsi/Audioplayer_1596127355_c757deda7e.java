/*
 * Runs the player screen: it asks the playlist manager to load the saved playlist, has the bundled
 * one expanded from resources and saved when none exists, and fills the track grid from the
 * playlist broadcast. It starts and binds the audio cache service and, once both the binding and
 * the playlist are there, selects the cache session named by the playlist id. A tapped track is
 * loaded by TrackLoader on a new thread; its metadata is then read there under a progress dialog,
 * and the info, a timeout fallback or a failure updates the screen on the main thread.
 */
package com.gartatix.luisfonsi;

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
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the tracks of the playlist in a grid, the track playing and its info. A tapped
 * track is loaded through the audio cache, then its info is read from its file.
 */
public class Audioplayer_1596127355_c757deda7e extends Activity implements View.OnClickListener
{
	/** The app's file that holds the playlist */
	static final String PLAYLIST_FILENAME = "playlist";
	/** The id of the bundled playlist, which also names its session of the audio cache */
	static final String PLAYLIST_ID = "bundled";
	/**
	 * Taken from the manager, so the action and broadcast names built below match its own.
	 */
	private static final String PLAYLIST_MANAGER_PREFIX = Audioplayer_1596127355_c757deda7e_PlaylistManager.getActionPrefix();
	/**
	 * Prefix of the extras of the EXPAND request.
	 */
	private static final String PLAYLIST_EXTRA_PREFIX = "com.gartatix.luisfonsi.PlaylistManager.extra.";
	/** After this, a track whose info has not been read is shown without it */
	static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

	// Set by the track loading operation
	String loadErrorMessage;
	/**
	 * The track fields start as empty strings and are set only on the main thread, by the info
	 * receiver or the fallback; showNowPlaying and the info dialog read them.
	 */
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackGenre = "";
	String trackNotes = "";
	String trackUrl = "";
	/**
	 * Becomes true with the first track shown and stays true; it enables the info button.
	 */
	boolean trackInfoReady;

	/**
	 * Created with the activity on the main thread, so runnables posted to it from the worker
	 * thread run on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Only the most recently posted fallback; cancelTrackInfoFallback removes just this one.
	 */
	private Runnable trackInfoFallback;
	private final List<AudioItem> tracks = new ArrayList<>();
	private Playlist playlist;
	private AudioCacheService audioCache;
	private TrackLoader trackLoader;
	private TextView nowPlaying;
	private View infoButton;

	private final RecyclerView.Adapter<RecyclerView.ViewHolder> trackAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>()
	{
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
			// Every row sends its clicks to the activity's onClick.
			view.setOnClickListener(Audioplayer_1596127355_c757deda7e.this);
			return new RecyclerView.ViewHolder(view) {};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			// The tag is how onClick learns which track a row shows.
			holder.itemView.setTag(tracks.get(position));
			((TextView) holder.itemView).setText(tracks.get(position).title);
		}

		@Override
		public int getItemCount()
		{
			return tracks.size();
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only the suffix is compared, since all three broadcasts share the manager prefix.
			if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
				// No saved playlist: expand the bundled one and save it.
				Playlist bundled = new Playlist();
				bundled.id = PLAYLIST_ID;
				// The empty playlist with the bundled id is made current first; the EXPAND request
				// carries only resource ids and the file name.
				Audioplayer_1596127355_c757deda7e_PlaylistManager.setCurrentPlaylist(bundled);
				Intent expand = new Intent(PLAYLIST_MANAGER_PREFIX + "action.EXPAND", null, context,
						Audioplayer_1596127355_c757deda7e_PlaylistManager.class);
				expand.putExtra(PLAYLIST_EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files);
				expand.putExtra(PLAYLIST_EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles);
				expand.putExtra(PLAYLIST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
				expand.putExtra(PLAYLIST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
				expand.putExtra(PLAYLIST_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
				// The expanded playlist goes to PLAYLIST_FILENAME, the file that onCreate asks the
				// manager to load.
				expand.putExtra(PLAYLIST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
				startService(expand);
			} else {
				// Loaded or expanded
				showPlaylist(Audioplayer_1596127355_c757deda7e_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	private final ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCache = ((ServiceBinder<AudioCacheService>) binder).getService();
			trackLoader = new TrackLoader(Audioplayer_1596127355_c757deda7e.this, audioCache);
			// setCacheSession is also called from showPlaylist; whichever of the binding and the
			// playlist comes second selects the session, as both are needed.
			setCacheSession();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioCache = null;
			// With the loader gone, onClick ignores track taps until the service connects again.
			trackLoader = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		nowPlaying = findViewById(R.id.now_playing);
		infoButton = findViewById(R.id.track_info);
		infoButton.setOnClickListener(this);
		updateInfoButton();
		RecyclerView trackList = findViewById(R.id.track_list);
		trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		trackList.setAdapter(trackAdapter);
		IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
		filter.addAction(PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		// A broadcast matches only when the filter holds every one of its categories, so DEFAULT
		// is listed here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// The audio cache is started, so that it outlives this screen, and bound.
		startService(new Intent("com.gartatix.luisfonsi.AudioCache.action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
		// The answer comes back through playlistReceiver.
		startService(Audioplayer_1596127355_c757deda7e_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy()
	{
		// Drops a pending track info fallback so it cannot touch this screen's dialogs once it is
		// gone.
		handler.removeCallbacksAndMessages(null);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(audioCacheConnection);
		super.onDestroy();
	}

	private void showPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		tracks.clear();
		tracks.addAll(playlist.tracks);
		trackAdapter.notifyDataSetChanged();
		setCacheSession();
	}

	/** The audio cache keeps a session for each playlist. */
	private void setCacheSession()
	{
		if (audioCache != null && playlist != null) {
			audioCache.setCurrentCache(playlist.id);
		}
	}

	@Override
	public void onClick(View view)
	{
		// The info button opens dialog 2, the track info alert; any other clicked view is a track
		// row.
		if (view == infoButton) {
			showDialog(2);
		} else if (trackLoader != null) {
			loadTrack((AudioItem) view.getTag());
		}
	}

	/** Loads the track on a worker thread, blocking it until the track is in the cache. */
	private void loadTrack(final AudioItem item)
	{
		// Copied so the thread keeps its loader even if onServiceDisconnected clears the field
		// meanwhile.
		final TrackLoader loader = trackLoader;
		new Thread()
		{
			@Override
			public void run()
			{
				// Cleared before each load; TrackLoadListener.onError may set it while load runs,
				// and it is read once load returns.
				loadErrorMessage = null;
				loader.load(item, new TrackLoadListener(Audioplayer_1596127355_c757deda7e.this, item));
				final String message = loadErrorMessage;
				if (message != null) {
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(Audioplayer_1596127355_c757deda7e.this, message, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}.start();
	}

	/** The track is loaded: reads its info on this worker thread, with a fallback after a timeout. */
	private void onTrackLoaded(final AudioItem item, LoadResult result)
	{
		// Posted before the metadata read starts: unless the receiver or the failure path removes
		// it within TRACK_INFO_TIMEOUT_MILLIS, it shows the track without info.
		Runnable fallback = new TrackInfoFallback(this, item);
		trackInfoFallback = fallback;
		handler.postDelayed(fallback, TRACK_INFO_TIMEOUT_MILLIS);
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Dialog 3 is the progress dialog, removed again by the receiver, the fallback or
				// the failure.
				showDialog(3);
			}
		});
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(result.path);
			String artist = getMetadata(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = getMetadata(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String genre = getMetadata(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
			// All three empty means no info: artist "A" with no album or genre gives "A" and a
			// TrackInfo, while three empty strings give null and blank fields.
			final TrackInfo trackInfo = (artist + album + genre).isEmpty() ? null : new TrackInfo(artist, album, genre);
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					new TrackInfoReceiver(Audioplayer_1596127355_c757deda7e.this, item).onTrackInfo(trackInfo);
				}
			});
		} catch (RuntimeException ex) {
			// Reading failed with a runtime exception: the fallback is dropped and only the
			// failure message is shown.
			handler.removeCallbacks(fallback);
			runOnUiThread(new TrackInfoFailure(this));
		} finally {
			try {
				retriever.release();
			} catch (IOException ex) {
			}
		}
	}

	private static String getMetadata(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		// Missing values become empty strings; a null would turn into the text "null" in the
		// concatenation that tests for no info.
		return value != null ? value : "";
	}

	private void cancelTrackInfoFallback()
	{
		handler.removeCallbacks(trackInfoFallback);
	}

	private void showNowPlaying()
	{
		// Without an artist only the title shows; otherwise title and artist go into
		// R.string.now_playing_artist.
		nowPlaying.setText(trackArtist.isEmpty() ? trackTitle : getString(R.string.now_playing_artist, trackTitle, trackArtist));
	}

	private void updateInfoButton()
	{
		infoButton.setEnabled(trackInfoReady);
	}

	private String getTrackInfoText()
	{
		// The format string takes title, artist, album, genre, notes and URL, in this order.
		return getString(R.string.track_info_text, trackTitle, trackArtist, trackAlbum, trackGenre, trackNotes, trackUrl);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
		case 2:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(getTrackInfoText())
					.setPositiveButton(android.R.string.ok, null)
					.create();
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			return progress;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// A managed dialog is created once by onCreateDialog and then reused, so its message is
		// refreshed here on each show; otherwise it would keep the first track's text.
		if (id == 2) {
			((AlertDialog) dialog).setMessage(getTrackInfoText());
		}
	}

	/** 
	 * Hands a loaded track on to the screen, and keeps the message of a failed or refused load.
	 */
	private static final class TrackLoadListener implements TrackLoader.LoadListener
	{
		final Audioplayer_1596127355_c757deda7e outer;
		final AudioItem item;

		TrackLoadListener(Audioplayer_1596127355_c757deda7e outer, AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onLoaded(LoadResult result)
		{
			outer.onTrackLoaded(item, result);
		}

		@Override
		public final void onError(String message, int code)
		{
			// Only codes -3 and -1 keep the message, which loadTrack then shows as a toast; every
			// other error is dropped.
			switch (code)
			{
			case -3:
			case -1:
				outer.loadErrorMessage = message;
				break;
			default:
				break;
			}
		}
	}

	/** 
	 * Shows the info read from a loaded track, or blank fields without it.
	 */
	private static final class TrackInfoReceiver implements TrackInfoListener
	{
		final Audioplayer_1596127355_c757deda7e outer;
		final AudioItem item;

		TrackInfoReceiver(Audioplayer_1596127355_c757deda7e outer, AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			// Removes the progress dialog and the pending fallback before showing the info.
			outer.removeDialog(3);
			outer.cancelTrackInfoFallback();
			outer.trackTitle = item.title;
			if (trackInfo != null)
			{
				outer.trackArtist = trackInfo.artist;
				outer.trackAlbum = trackInfo.album;
				outer.trackGenre = trackInfo.genre;
			}
			else
			{
				outer.trackArtist = "";
				outer.trackAlbum = "";
				outer.trackGenre = "";
			}
			// Notes are always blank; nothing here fills them.
			outer.trackNotes = "";
			outer.trackUrl = item.url;
			outer.showNowPlaying();
			outer.trackInfoReady = true;
			outer.updateInfoButton();
			outer.showDialog(2);
		}
	}

	/** 
	 * Shows a loaded track without its info once reading it has taken too long.
	 */
	private static final class TrackInfoFallback implements Runnable
	{
		final Audioplayer_1596127355_c757deda7e outer;
		final AudioItem item;

		TrackInfoFallback(Audioplayer_1596127355_c757deda7e outer, AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// Does what the receiver does with no info, so the screen leaves the progress state
			// either way.
			outer.removeDialog(3);
			outer.cancelTrackInfoFallback();
			outer.trackTitle = item.title;
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
			outer.trackNotes = "";
			outer.trackUrl = item.url;
			outer.showNowPlaying();
			outer.trackInfoReady = true;
			outer.updateInfoButton();
			outer.showDialog(2);
		}
	}

	/** 
	 * Tells that the info of a loaded track could not be read.
	 */
	private static final class TrackInfoFailure implements Runnable
	{
		final Audioplayer_1596127355_c757deda7e outer;

		TrackInfoFailure(Audioplayer_1596127355_c757deda7e outer)
		{
			this.outer = outer;
		}

		@Override
		public final void run()
		{
			// Only the progress dialog goes; the fields and the info button keep the previous
			// track's state.
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
