/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every step records a LoadStatus both in the
 * volatile status field and in private SharedPreferences, so the static readStatus and is* helpers
 * can query progress from any ContextWrapper. Loading and expanding replace the static
 * currentPlaylist, which later save and expand requests read, and they also pass the result to
 * AudioService. A CANCEL intent is acted on in onStartCommand on the main thread, where it flags
 * the loader, the expander and the cancelled field so the running request reports a cancelled
 * status.
 */
package com.gartatix.luisfonsi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * using a background thread.
 */
public class Audioplayer_1596127355_c757deda7e_PlaylistManager extends IntentService {
    
    private static final String ACTION_PREFIX = "com.gartatix.luisfonsi.Audioplayer_1596127355_c757deda7e.PlaylistManager.";
    /**
     * The preferences file name is the action prefix without its trailing dot; readStatus and
     * writeStatus must both use it to see the same status.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
    private static final String KEY_STATUS = "STATUS";
    
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    private static final String EXTRA_PREFIX = "com.gartatix.luisfonsi.PlaylistManager";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    
    /** Broadcast Intent Actions */
    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    /**
     * Method call form utility for calling {@link Context#startService}
     * to load a playlist in the background.
     * 
     * @return An {@link Intent} for creating an {@link IntentService}
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of zero turns off the staleness check in loadPlaylist, so intents built here
        // load the file whatever its age; the one-day default in onHandleIntent applies only when
        // the extra is absent.
        long maxAge = 0;
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596127355_c757deda7e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        return intent;
    }
    
    /** Loads the playlist from the given filename */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The store is kept in the loader field rather than a local, so onStartCommand and
        // onDestroy can mark a running load as cancelled from another thread.
        loader = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (loader == null) {
            return playlist;
        } else {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancel request arriving on another thread sets the loader state during load;
                // returning null here lets onHandleIntent report CANCELLED_LOADING, or the
                // failure as not loaded.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A failure is recorded as ERROR_LOADING here; a plain cancel leaves the
                    // status at LOADING for onHandleIntent to replace.
                    if (loader.hasFailed()) {
                        setStatus(LoadStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long lastModified = loader.timestamp;
                long age = now - lastModified;
                // Staleness is checked only when maxAgeMillis is positive, and a timestamp in the
                // future (negative age) also counts as stale. For example, with the one-day
                // default of 86,400,000 ms, a file last written two days ago has an age of
                // 172,800,000 and is reported STALE with no playlist created.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(LoadStatus.STALE);
                } else {
                    playlist = loader.createPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    // AudioService receives the playlist before onHandleIntent stores it in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;
        // The status is read from shared preferences rather than from an instance field, so
        // callers without a reference to the service instance still see the latest value.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException for a string that is not a LoadStatus name;
            // only names written by writeStatus are expected under this key.
            status = LoadStatus.valueOf(prefs.getString(
                    KEY_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // currentPlaylist is static, so it outlives each service instance and is shared by every
        // request and by callers of getCurrentPlaylist.
        currentPlaylist = playlist;
    }

    /** The current playlist as read from file */
    private static Playlist currentPlaylist;

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist, or a null or empty filename, fails before any file access and is
        // reported through an error broadcast carrying ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before writing, so onDestroy leaves this store running instead of marking
        // it cancelled.
        setStatus(LoadStatus.SAVING);
        // A new store wraps the given playlist; assigning it to the loader field replaces any
        // store left from an earlier load.
        loader = new Playlist.PlaylistStore(playlist);
        if (loader == null) {
            return;
        } else {
            try {
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Each status change updates the in-memory field, which broadcastError and the NOT_LOADED
     * broadcast read, and also persists it for readStatus.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, this.status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void writeStatus(String key, LoadStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after it returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the current status, so callers set the specific error status
        // before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Returns true if the playlist is being expanded from a collection. */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Because it relies on the persisted status, this reflects the last status written, even
        // after the service has stopped.
        return readStatus(contextWrapper) == LoadStatus.EXPANDING;
    }
    
    /** Returns true if the playlist is being either loaded or expanded from a collection. */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.LOADING
                || status == LoadStatus.EXPANDING;
    }
    
    /** Returns true if the playlist is being either saved or expanded from a collection. */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.SAVING
                || status == LoadStatus.EXPANDING;
    }
    
    /** The current status of the manager */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    
    /** True if the service has been cancelled */
    private volatile boolean cancelled;
    
    /** An object for expanding collections into playlists */
    private volatile Playlist.PlaylistExpander expander;
    
    /** An object for loading and saving playlists */
    private volatile Playlist.PlaylistStore loader;
    
    /** For broadcasting results within the app */
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1596127355_c757deda7e_PlaylistManager() {
        super("Audioplayer_1596127355_c757deda7e_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or expand still running when the service is destroyed is marked cancelled; a
        // store whose status is SAVING is left alone, so the save is not flagged.
        if (status != LoadStatus.SAVING
                && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.operationState = Playlist.PlaylistStore.OperationState.CANCELLED;
        }
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename check, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 1000*60*60*24 is 86,400,000 ms, one day, and applies only when
                // the sender did not supply the extra.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals takes precedence over the load result;
                    // cancelled is set by onStartCommand on the main thread while this code runs
                    // on the worker thread.
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Only broadcast success if an actual playlist was loaded
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is updated before the broadcast, so a receiver
                            // calling getCurrentPlaylist gets this playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // No playlist was loaded: report the status
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                // Expanding works on the playlist left by an earlier load or expand; with none, it
                // fails at once with ERROR_EXPANDING.
                if (playlist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each of these ids must name a string-array resource, since getStringArray throws
                // Resources.NotFoundException for an unknown id such as the default 0.
                final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int trackTitlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int trackDescriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expanding needs the flag and a filename other than ""; a missing
                // (null) filename passes this test, but savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expanded = null;
                // A cancel that was already flagged skips the expansion and reports
                // CANCELLED_EXPANDING without building anything.
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.title);
                        if (expander != null) {
                            // Add Resources to the Expander
                            String[] files = res.getStringArray(fileNamesResId);
                            String[] titles = res.getStringArray(trackTitlesResId);
                            String[] descriptions = res.getStringArray(trackDescriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expander is seeded with the current playlist's folder, tracks,
                            // description and type before expand receives the four resource
                            // arrays.
                            expander.folder = playlist.folder;
                            expander.tracks = playlist.tracks;
                            expander.description = playlist.description;
                            expander.type = playlist.type;
                            expanded = expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }

                // The expander can be cancelled from onStartCommand or onDestroy while build()
                // runs; that result is reported as cancelled, not as expanded. A cancel seen
                // before expanding has been reported above.
                if (expanded != null && expander != null
                        && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // AudioService, currentPlaylist and the broadcast all get the expanded one.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save uses the expanded playlist and runs on this same worker thread
                    // before the next intent is handled, so its SAVED or ERROR_SAVING status
                    // replaces EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else if (!cancelled) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist also sets SAVING after its checks; setting it here first marks the
                // request as saving from the start.
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever currentPlaylist holds at this moment, which may be the
                // result of either a load or an expand.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the request already running on the worker thread instead of waiting behind
            // it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.operationState = Playlist.PlaylistStore.OperationState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id stops the service regardless of later start ids, which
                // leads to onDestroy cancelling any remaining loader or expander work.
                stopSelf();
            }
        }
        // The superclass still queues the intent, so a CANCEL also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
