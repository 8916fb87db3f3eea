package com.gartatix.luisfonsi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves a single shared playlist, one intent at a time
 * on its worker thread, reporting results through local broadcasts and a persisted status.
 */
public class Audioplayer_1596004910_131e338711_PlaylistManager extends IntentService {

	/**
	 * Builds a load request with a max age of 0, which disables the staleness check, so any saved
	 * file is accepted however old.
	 */
	static Intent createLoadIntent(final Context caller, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, caller, Audioplayer_1596004910_131e338711_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Attempt to load a saved playlist.
	 * @param 	filename	Playlist  file name
	 * @param 	maxAgeMillis	Maximum age of the saved file, no limit if not positive
	 * @return	Playlist object
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

		playlistLoader = new Playlist.PlaylistStore();
		if (playlistLoader != null) {
			Playlist playlist = null;
			try {
				final long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Loading the playlist entries file was cancelled or failed
					if (playlistLoader.hasFailed()) {
						setStatus(LoadStatus.ERROR_LOADING);
					}
				} else {
					// The time is read before loading, so the age is measured from the start of
					// the load. A negative age means a timestamp in the future and counts as
					// stale.
					final long elapsedTime = currentTimeMillis - playlistLoader.timestamp;
					// Stale is returned as null with status STALE, so the caller broadcasts "not
					// loaded" rather than an error.
					if (maxAgeMillis > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMillis)) {
						// Playlist entries file is too old
						setStatus(LoadStatus.STALE);
					} else {
						// Passed the expiry check
						playlist = playlistLoader.createPlaylist(this);
						setStatus(LoadStatus.FRESH);
						// AudioService is told before the local broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
			return playlist;
		}
		return null;
	}
	
	/**
	 * Reads the status persisted by setStatus, so it works from any context, even when no service
	 * instance is running. An unknown stored name makes valueOf throw IllegalArgumentException.
	 */
	static LoadStatus readStatus(final ContextWrapper ctx) {
		LoadStatus status = LoadStatus.UNKNOWN;
		final SharedPreferences pref = ctx.getSharedPreferences(
				"com.gartatix.luisfonsi.Audioplayer_1596004910_131e338711.PlaylistManager", MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			status = LoadStatus.valueOf(pref.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}
		return status; 
	}
	
	/**
	 * Prefix for the {@code action} value in the {@link Intent} passed to this service.
	 */
	static final String ACTION_PREFIX = "com.gartatix.luisfonsi.Audioplayer_1596004910_131e338711.PlaylistManager.";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static final String ACTION_LOAD 	= ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND 	= ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE 	= ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL 	= ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * Prefix for the extras in the {@link Intent} passed to and from this service.
	 */
	private static final String EXTRA_PREFIX = "com.gartatix.luisfonsi.PlaylistManager.";

	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS= EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audioplayer_1596004910_131e338711_PlaylistManager() {
		super(Audioplayer_1596004910_131e338711_PlaylistManager.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, files older than 24 hours count as stale.
				// createLoadIntent always passes 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_LATEST_ENOUGH);
				// A null or empty filename is an error and is never handed to the loader.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A load that returned a playlist is still reported as cancelled if any cancel
					// flag was raised meanwhile.
					if (cancelled || 
							(playlistLoader != null && playlistLoader.isCancelled()) 
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Passed the cancellation checkpoint
						if (playlist != null) {
							this.broadcastPlaylistLoaded(playlist, filename);
						} else {
							this.broadcastPlaylistNotLoaded(filename);
						}
					}
				} else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// Expansion fills in the playlist most recently stored in currentPlaylist. Without
				// one, only a generic error is broadcast.
				final Playlist emptyPlaylist = currentPlaylist;
				if (emptyPlaylist != null) {
					final String playlistId = emptyPlaylist.id;							
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist later rejects it and
					// reports ERROR_SAVING.
					final boolean expandedAndSaved = 
							(!"".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					final Playlist filledUpPlaylist;
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, emptyPlaylist.id);
						filledUpPlaylist = null;
					} else {
						filledUpPlaylist = (emptyPlaylist == null) ? 
								null 
								: expandPlaylist(emptyPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}
					
					// The expander can be cancelled from onStartCommand while expand runs. That
					// check wins over a non-null result. A cancel seen before expanding has been
					// reported above.
					if (filledUpPlaylist != null && playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, emptyPlaylist.id);
						
					} else
					if (filledUpPlaylist != null) {
						setStatus(LoadStatus.EXPANDED);
						// AudioService receives the filled-up playlist, which
						// broadcastPlaylistExpanded also makes the current one.
						AudioService.onPlaylistExpanded(filledUpPlaylist);
						broadcastPlaylistExpanded(filledUpPlaylist);
						if (expandedAndSaved) {
							savePlaylist(filledUpPlaylist, filename);
						}
					} else if (!cancelled) {
						// The playlist could not be expanded
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);						
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or an empty filename results in ERROR_SAVING plus an
				// error broadcast.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}			
	}

	/**
	 * Save an existing playlist.
	 * @param 	playlist	Playlist object
	 * @param 	filename	Playlist  file name 
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);
			// Replaces any loader kept from a load, so a later cancel targets this save.
			playlistLoader = new Playlist.PlaylistStore(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				// Status becomes SAVED before listeners hear of it through the broadcast.
				setStatus(LoadStatus.SAVED);	// But not yet informed to UI
				broadcastPlaylistSaved(filename);
				saved = true;
			} catch (final IOException ex) {
				ex.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		}
	}

	/**
	 * Build a playlist from a set of lists.
	 * @param source		Source playlist containing partial information
	 * @param filesResId	Resource id for the audio file names
	 * @param titlesResId	Resource id for the audio titles
	 * @param descriptionsResId	Resource id for the audio descriptions
	 * @param trackTypesResId	Resource id for the audio track types
	 */
	private Playlist expandPlaylist(final Playlist source, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
		Playlist playlist = null;
		final Resources res = getResources();
		if (res != null) {
			playlistExpander  = new Playlist.PlaylistExpander(source.id, source.title);
			if (playlistExpander != null) {
				// getStringArray throws Resources.NotFoundException for a missing id, including
				// the 0 default from onHandleIntent.
				final String[] urls = res.getStringArray(filesResId);
				final String[] titles = res.getStringArray(titlesResId);
				final String[] descriptions = res.getStringArray(descriptionsResId);
				final String[] trackTypes = res.getStringArray(trackTypesResId);
				playlistExpander.description = source.description;
				playlistExpander.author = source.author;
				playlistExpander.imageUrl = source.imageUrl;
				playlistExpander.copyright = source.copyright;
				playlist = playlistExpander
						.expand(urls, titles, descriptions, trackTypes)
						.build();			
			}
		}
		return playlist;
	}

	/**
	 * Set status of service and persist it. <p>
	 * @param 	status
	 */
	private void setStatus(final LoadStatus status) {
			this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	/**
	 * Broadcast a message to indicate that a playlist has been saved.
	 * @param 	filename	File name of the saved playlist
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Preference key for the service status
	 */
	private static final String KEY_STATUS = "STATUS";
	
	private void saveStatus(final String key, final LoadStatus value) {
		final SharedPreferences pref = getSharedPreferences(
				"com.gartatix.luisfonsi.Audioplayer_1596004910_131e338711.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}		
	}

	/**
	 * Broadcast an error together with the current status.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set an error status first, since this status is the only cause sent with the
		// broadcast.
		intent.putExtra(EXTRA_STATUS, status.name());	// The status should be already an error status
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist becomes the current one before the broadcast, so receivers
			// calling getCurrentPlaylist see it.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcast a message to indicate a playlist is loaded.
	 * @param 	playlist	Playlist object
	 * @param 	filename	File name of the playlist entry to be loaded
	 */
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Receivers get only the id, so currentPlaylist must be set before sending.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcast a message to indicate a playlist cannot be loaded.
	 * @param 	filename	File name of the playlist entry to be loaded
	 */
	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the cause, such as STALE, NOT_FOUND or ERROR_LOADING, set by loadPlaylist.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Get the {@link Playlist} entry currently being processed and is ready to be consumed.
	 * @return	Playlist object
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1596004910_131e338711_PlaylistManager.currentPlaylist = playlist;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		final LoadStatus current = readStatus(ctx);
		return (current == LoadStatus.EXPANDING);
	}

	static boolean isLoading(final ContextWrapper ctx) {
		// Expanding also counts as loading.
		final LoadStatus current = readStatus(ctx);
		return ((current == LoadStatus.LOADING) 
				|| (current == LoadStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final LoadStatus current = readStatus(ctx);
		return ((current == LoadStatus.SAVING) 
				|| (current == LoadStatus.EXPANDING));
	}


//	 Constants
	private static final long DEFAULT_LATEST_ENOUGH = 86400000L;	// 24 hours * 60 minutes * 60 seconds in millisecs

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader in the middle of a save is not cancelled when the service is destroyed.
		if (status != LoadStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.operationState = Playlist.PlaylistStore.OperationState.CANCELLED;
			}
		}
		if (playlistExpander != null 
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Cancel the running playlist operation when a cancel action is received.
	 * @param 	intent
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This flag is never reset, so any later intents handled by this instance also see the
			// cancellation.
			cancelled = true;	// Signal Application to stop loading operation
			if (playlistLoader != null) {
				playlistLoader.operationState = Playlist.PlaylistStore.OperationState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
