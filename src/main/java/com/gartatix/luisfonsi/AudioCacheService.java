package com.gartatix.luisfonsi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener
{
    /**
     * Shared by every instance of the service and created lazily by putCache. ConcurrentHashMap
     * rejects null keys and values, which is why putCache and getCache check the file name and the
     * map before touching it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private int activeTransfers;
    private long lastChangeTime;
    private long lastSaveTime;
    // When the running save started; changes after it are not in that save.
    private long saveStartTime;
    private Set<String> pendingUrls;
    // The currently loaded file name. This is the session-key for cached audio.
    private String currentFileName = "";
    // A file name waiting to be loaded once the running save has finished.
    private String queuedFileName = "";
    // Local broadcasts
    android.support.v4.content.LocalBroadcastManager localBroadcast;
    // Receivers
    private AudioCacheSaverReceiver saverReceiver;
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    // Notification manager
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    // The callback when a cached file is deleted
    private AudioCacheMap.CacheDeleteListener deleteCallback = new AudioCacheMap.CacheDeleteListener()
    {
        @Override
        public final void onDelete(String uri, String path, boolean success)
        {
            // Deletes reported by AudioCacheMap are broadcast as DELETED on success, or as an
            // error that includes the path on failure.
            if (success) {
                broadcastDeleted(uri, path);
                return;
            }
            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The currently active cache.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
    private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener()
    {
        @Override
        public final void onStatusChanged(final String key, CacheItem.Status status)
        {
            // Every status change counts as an unsaved change for hasUnsavedChanges.
            lastChangeTime = System.currentTimeMillis();
            // Local broadcast
            Intent intent = new Intent();
            intent.setAction("com.gartatix.luisfonsi.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.gartatix.luisfonsi.extra.STATUS", status.name());
            intent.putExtra("com.gartatix.luisfonsi.extra.FILE", key);
            localBroadcast.sendBroadcast(intent);
            // Now call the registered observer.
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
    // Listener for changes to items.
    private AudioCacheListener.StatusListener listener;

    /**
     * Get the default capacity for the audio cache.
     */
    static int getDefaultCapacity()
    {
        // A fixed default used for every new AudioCacheMap created here.
        return 1024;
    }

    /**
     * Increment the count of active file transfers and put the
     * service in the foreground with the given notification.
     */
    private void startForegroundNotification(Notification notification)
    {
        // Every call raises the counter by one. The receivers lower it once per finished,
        // cancelled or failed transfer, clamp it at zero, and leave the foreground state only when
        // it reaches zero.
        ++activeTransfers;
        // The same notification id is used by the progress updates in FileDownloaderReceiver, so a
        // single ongoing notification is shared by all transfers.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Add an AudioCacheMap instance for the given fileName to the
     * global list. If cacheMap is null the key will be removed instead.
     */
    public static void putCache(String fileName, AudioCacheMap cacheMap)
    {
        // Null or empty names are ignored. A null map removes the entry for the name.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    public static AudioCacheMap getCache(String fileName)
    {
        return fileName != null && fileName.length() > 0 && cacheMaps != null
                ? cacheMaps.get(fileName) : null;
    }

    /**
     * Mark the specified fileName as not found.
     */
    private static void markNotFound(Context context, String fileName)
    {
        // Null or empty names are not recorded.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaver(String fileName, AudioCacheMap cache)
    {
        // A save for a name that is already being saved is skipped, so one saver runs per file
        // name until SAVED, CANCELLED or ERROR resets savingFileName. An empty name or a null
        // cache is ignored.
        if (fileName != null && fileName.length() > 0
                && cache != null && !fileName.equals(savingFileName))
        {
            // Save the current cache
            Intent saverService = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // Registered before the saver starts so that the saver can find this map by file name
            // through getCache.
            putCache(fileName, cache);
            saverService.putExtra("com.gartatix.luisfonsi.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, saverService);
        }
    }

    /**
     * Switch to the specified fileName. If mergeCache is true, the previous
     * cache will be merged with the new cache.
     */
    private void switchCache(String fileName, boolean mergeCache)
    {
        // A registered map is reused without a reload. A missing one starts empty and is filled
        // asynchronously, and the loader's LOADED result merges the in-memory entries made
        // meanwhile.
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            // There is no existing cache for this fileName
            // Create a new cache and start the loader.
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
            currentCache.statusListener = statusListener;
            // Add the map to the global list for later retrieval
            putCache(fileName, currentCache);
            startLoader(fileName);
        } else {
            // Set the deleteCallback and status listener
            newCache.deleteListener = deleteCallback;
            newCache.statusListener = statusListener;
            // Merging a cache into itself is avoided by the identity check.
            if (mergeCache && currentCache != null && newCache != currentCache) {
                // Merge the current cache into the new cache.
                newCache.mergeFrom(currentCache);
            }
            // Make the new cache the current cache
            currentCache = newCache;
        }
        // Set last, so both branches leave currentFileName and currentCache referring to the same
        // session.
        currentFileName = fileName;
    }

    /**
     * Save the cache only if there have been changes since the last save.
     */
    private void saveIfChanged()
    {
        // The current session is saved under currentFileName, so an empty name is skipped by
        // startSaver.
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.gartatix.luisfonsi.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartatix.luisfonsi.extra.FROM_URI", fromUri);
        intent.putExtra("com.gartatix.luisfonsi.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Returns true if there have been changes since the last time the
     * cache was persisted.
     */
    private boolean hasUnsavedChanges()
    {
        // Both values are wall-clock milliseconds. lastChangeTime is set on status changes and
        // loads, and lastSaveTime, when SAVED arrives for the file being saved, to the time that
        // save started. Equal values count as saved.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused. Later callers only change the content text and progress, and
        // setOnlyAlertOnce keeps the repeated updates silent.
        if (notificationBuilder == null) {
            // This channel id must match the channel created in onCreate, or the notification is
            // not shown on Android O and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Save the current cache map under the specified file name.
     */
    private void saveCache(String fileName)
    {
        startSaver(fileName, currentCache);
    }

    private void addPending(String fromUri)
    {
        if (pendingUrls == null) {
            pendingUrls = new android.support.v4.util.ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * Start an AudioCacheLoader for the specified session.
     */
    final void startLoader(String fileName)
    {
        // Duplicate requests for the file already being loaded are dropped. loadingFileName is
        // cleared only by the loader's LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result, or by
        // onCreate and onDestroy.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.gartatix.luisfonsi.extra.FILENAME", fileName);
            // Remember what we're loading so that we don't get loading events
            // for the wrong session.
            loadingFileName = fileName;
            startService(intent);
            // A queued name that is now loading no longer needs the save-completion path to start
            // it.
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Update the download progress of a tracked item.
     *
     * @param uri      the source URI identifying the download being updated
     * @param progress the current progress value
     */
    public final void setItemProgress(String uri, int progress)
    {
        if (currentCache != null) {
            currentCache.setProgress(uri, progress);
        }
    }

    /**
     * Update the status and download progress of a tracked item.
     *
     * @param uri      the source URI identifying the download being updated
     * @param progress the current progress value
     * @param status   the status to record alongside the progress value
     * @see    #setItemStatus(String, CacheItem.Status)
     */
    public final void setItemProgressStatus(String uri, int progress, CacheItem.Status status)
    {
        if (currentCache != null) {
            currentCache.setProgressStatus(uri, progress, status);
        }
    }

    /**
     * Update the status of a tracked item.
     *
     * @param uri    the source URI identifying the download being updated
     * @param status the current status of the download
     * @see #setItemProgress(String, int)
     */
    public final void setItemStatus(String uri, CacheItem.Status status)
    {
        if (currentCache != null) {
            currentCache.setStatus(uri, status);
        }
    }

    /**
     * Broadcast items that have been successfully downloaded,
     * and saved to the media cache.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.gartatix.luisfonsi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartatix.luisfonsi.extra.FROM_URI", fromUri);
        intent.putExtra("com.gartatix.luisfonsi.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Set the flag of the cached entry identified by the given source URI.
     *
     * @param uri   the source URI identifying the cache entry to update
     * @param flag  the value to assign to the flag
     * @see #getItem(String)
     */
    public final void setItemFlag(String uri, boolean flag)
    {
        if (currentCache != null) {
            currentCache.setFlag(uri, flag);
        }
    }

    /**
     * Download the resource at the specified URI into the cache directory.
     *
     * <p>If the URI is already present in the cache, its file exists and
     * {@code overwrite} is {@code false}, the download is skipped.
     *
     * @param fromUri        the source URI to download
     * @param overwrite      if {@code true}, download even when the resource is already cached
     * @param autoplay       whether to send the autoplay intent upon completion
     * @param autoplayIntent a PendingIntent that is sent after the media is downloaded
     *                       when autoplay is requested
     *
     * @return {@code true} if the resource is cached, pending or queued;
     *         {@code false} if it could not be started
     * @see #cancelDownload(String)
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
                                  PendingIntent autoplayIntent)
    {
        // First check if it is already pending
        if (isPending(fromUri)) {
            return true;
        }
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && currentCache.isCached(fromUri)) {
                // Check if the file exists. If not we download it.
                String filePath = currentCache.getFilePath(fromUri);
                // A cache entry alone is not trusted. The file must still exist on disk, otherwise
                // it is downloaded again.
                if (new File(filePath).exists()) {
                    // Set the status to ready and trigger the observer.
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    // Finally broadcast that the resource is already in the cache.
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }
            if (NetworkUtil.isOnline()) {
                // Set the status to queued
                currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // We are online, so lets start downloading.
                new File(currentCache.getDirectory()).mkdirs();
                String tempFilePath = currentCache.getTempPath(fromUri);
                // Create a placeholder item
                currentCache.setPath(fromUri, tempFilePath);
                // Start downloading
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.gartatix.luisfonsi.extra.FROM_URI", fromUri);
                intent.putExtra("com.gartatix.luisfonsi.extra.TO_PATH", currentCache.getFilePath(fromUri));
                intent.putExtra("com.gartatix.luisfonsi.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.gartatix.luisfonsi.extra.AUTOPLAY", autoplay);
                // The session name travels with the download so the receiver can tell whether the
                // result belongs to the current cache or must be passed to AudioCacheUpdater.
                intent.putExtra("com.gartatix.luisfonsi.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.gartatix.luisfonsi.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.gartatix.luisfonsi.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.gartatix.luisfonsi.extra.OVERWRITE", overwrite);
                // Set the unacceptable mime-types
                ArrayList<String> unacceptable = new ArrayList<>();
                // An HTML response, for example an error or login page, is rejected instead of
                // being stored as audio.
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.gartatix.luisfonsi.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // Run in the foreground while the download is handled.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                // Add to the set of pending urls
                addPending(fromUri);
                return true;
            }
        }
        // Returned for an empty or null URI, when there is no current cache, or when offline.
        return false;
    }

    /**
     * Get the file path to the cache directory, for the current cache, i.e. the
     * session.
     */
    public final String getCacheDirectory()
    {
        return currentCache != null
                ? currentCache.getDirectory()
                : "";
    }

    /**
     * Broadcast cached resources that have been deleted.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.gartatix.luisfonsi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartatix.luisfonsi.extra.FROM_URI", fromUri);
        intent.putExtra("com.gartatix.luisfonsi.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Broadcast errors.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.gartatix.luisfonsi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error carries an empty FILE extra and no message.
        intent.putExtra("com.gartatix.luisfonsi.extra.FILE", "");
        // Local broadcast
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Load the cache stored under the given file name and merge it into the
     * current cache, unless it is the current one or was marked as not found.
     *
     * <p>Loading is asynchronous.
     *
     * @see #download
     */
    public final void loadCache(String fileName)
    {
        // A null fileName throws here; only the empty string is handled.
        if (fileName.length() > 0) {
            boolean notFound = false;
            // Check if it is already marked as not found
            if (fileName.length() > 0) {
                SharedPreferences preferences =
                        getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                // Preference keys are "notfound_" followed by the file name, the same form that
                // markNotFound writes.
                notFound = preferences != null && preferences.getBoolean("notfound_" + fileName, false);
            }
            // The current session is never reloaded for merging, because that would merge the
            // cache into itself.
            if (notFound == false && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.gartatix.luisfonsi.extra.FILENAME", fileName);
                intent.putExtra("com.gartatix.luisfonsi.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Broadcast errors.
     */
    final void broadcastErrorMessage(String uri, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.gartatix.luisfonsi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartatix.luisfonsi.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.gartatix.luisfonsi.extra.FILE", uri);
        // Local broadcast
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Set the current cache, i.e. switch context.
     */
    public final void setCurrentCache(String fileName)
    {
        // A null fileName throws here. Choosing the name that is already current does nothing.
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    // Don't update anything, just return
                    return;
                }
                // When no session has been set yet, the anonymous in-memory cache is merged into
                // the target session instead of being saved under an empty name.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // No session yet, so merge the current cache into the new one
                    switchCache(fileName, true);
                    return;
                }
                // Switch sessions: store and save the old cache
                putCache(currentFileName, currentCache);
                saveCache(currentFileName);
            }
            switchCache(fileName, false);
        }
    }

    final boolean isPending(String fromUri)
    {
        // Returns false for a null URI and when no download is pending.
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /**
     * Local convenience method starting a download without autoplay, unless the
     * resource represented by the specified URI is already cached.
     *
     * @param fromUri the URI to download
     *
     * @return true if it is A) cached or B) about to be downloaded. False
     *               if it cannot be downloaded, e.g. when offline.
     */
    public final boolean downloadIfMissing(String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * Cancel the downloading of a resource.
     */
    public final void cancelDownload(String uri)
    {
        if (currentCache != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(uri);
            // A cancel request is sent only while the item is queued or downloading. The
            // downloader's CANCELLED broadcast then does the bookkeeping.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                // Download in progress
                Intent intent = new Intent("com.gartatix.luisfonsi.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.gartatix.luisfonsi.extra.FROM_URI", uri);
                intent.putExtra("com.gartatix.luisfonsi.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.gartatix.luisfonsi.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Delete a downloaded resource.
     */
    public final boolean deleteCachedFile(final String uri)
    {
        if (currentCache != null && uri != null && uri.length() > 0) {
            // The call returns false when offline or when the URI is not cached, even if a file
            // exists on disk.
            if (NetworkUtil.isOnline() && currentCache.isCached(uri)) {
                // Delete the file
                final String path = currentCache.getFilePath(uri);
                if (path != null && path.length() > 0) {
                    // A missing file is treated like a successful delete for the flag and status,
                    // but no DELETED broadcast is sent.
                    if (new File(path).exists()) {
                        // The callback runs after the background task, when the service may have
                        // switched sessions or been destroyed, so it updates the cache it came from.
                        final AudioCacheMap cache = currentCache;
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onResult(boolean deleted) {
                                if (deleted) {
                                    // Clear the flag and update the status
                                    cache.setFlag(uri, false);
                                    cache.setStatus(uri, CacheItem.Status.READY);
                                    // Also broadcast the event to those who are listening
                                    broadcastDeleted(uri, path);
                                    return;
                                }
                                // Notify of the error
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                    } else {
                        // The file was not found.
                        // Update the flag.
                        currentCache.setFlag(uri, false);
                        currentCache.setStatus(uri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final CacheItem getItem(String fromUri)
    {
        // Lookups fall back to neutral values such as CacheItem.empty(), false or "" when the
        // service has no cache.
        return currentCache != null
                ? currentCache.getItem(fromUri)
                : CacheItem.empty();
    }

    public final boolean hasItem(String fromUri)
    {
        return currentCache != null
                ? currentCache.hasItem(fromUri)
                : false;
    }

    /**
     * True if the specified URI is cached in the current cache.
     */
    public final boolean isCached(String fromUri)
    {
        return currentCache != null
                ? currentCache.isCached(fromUri)
                : false;
    }

    /**
     * Get the path to the specified resource in the current cache.
     */
    public final String getFilePath(String fromUri)
    {
        return currentCache != null
                ? currentCache.getFilePath(fromUri)
                : "";
    }

    public final String getFileName(String fromUri)
    {
        return currentCache != null
                ? currentCache.getFileName(fromUri)
                : "";
    }

    /**
     * Broadcast that the cache has been loaded for the specified file name.
     *
     * @param fileName The file name
     */
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.gartatix.luisfonsi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartatix.luisfonsi.extra.FILENAME", fileName);
        // Local broadcast
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Broadcast a cancellation message
     *
     * @param fileName The file name
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.gartatix.luisfonsi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartatix.luisfonsi.extra.FILENAME", fileName);
        // Local broadcast
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Called when the service is bound.
     *
     * @param intent The intent that needs to be bound
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Return our communication channel to the service.
        return new ServiceBinder<>(AudioCacheService.this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The local broadcast manager
        localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // The notification manager for updating progress
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Create the notification channel (Android O and up).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            // A low-importance channel with no badge, lights or vibration, hidden on the lock
            // screen, so progress updates stay unobtrusive.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Make sure that the current cache is initialized.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            // Create a new current cache
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
        }
        // Set the status change listener
        currentCache.statusListener = statusListener;
        // Create filters and register receivers
        if (downloaderReceiver == null) {
            // Setup the filter
            IntentFilter filter = new IntentFilter("com.gartatix.luisfonsi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.gartatix.luisfonsi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.gartatix.luisfonsi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.gartatix.luisfonsi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.gartatix.luisfonsi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // Register the receiver with the local broadcast manager
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartatix.luisfonsi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.gartatix.luisfonsi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.gartatix.luisfonsi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Cleared together with registering the receiver, so no stale in-flight name from
                // an earlier instance blocks new saves.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartatix.luisfonsi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.gartatix.luisfonsi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.gartatix.luisfonsi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.gartatix.luisfonsi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartatix.luisfonsi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.gartatix.luisfonsi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.gartatix.luisfonsi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            // Unregister the receiver
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            // Unregister the receiver
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            // Unregister the receiver
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            // Unregister the receiver
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save the cache if there have been changes since the last save
        saveIfChanged();
        // Clean up the current cache map
        if (currentCache != null) {
            // Clear the observers
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // Cleared after the final save has been started with the old map. Calls that arrive after
        // destruction see null and return neutral values.
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent and its action are assumed to be non-null. A null intent, as when the system
        // restarts a sticky service, would throw here.
        String action = intent.getAction();
        if (action.equals("com.gartatix.luisfonsi.AudioCache.action.START")) {
        } else if (action.equals("com.gartatix.luisfonsi.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.gartatix.luisfonsi.extra.FILENAME");
            // A missing or empty FILENAME extra means the current session.
            if (filename == null || filename.length() == 0) {
                // Use the current cache
                filename = currentFileName;
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always saves.
            if (!intent.getBooleanExtra("com.gartatix.luisfonsi.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                // Persist the current cache map
                saveCache(filename);
            }
        } else if (action.equals("com.gartatix.luisfonsi.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.gartatix.luisfonsi.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = currentFileName;
            }
            // Start loading
            startLoader(fileName);
        } else if (action.equals("com.gartatix.luisfonsi.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.gartatix.luisfonsi.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.gartatix.luisfonsi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.gartatix.luisfonsi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.gartatix.luisfonsi.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.gartatix.luisfonsi.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.gartatix.luisfonsi.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.gartatix.luisfonsi.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // The service is not restarted after being killed. Downloads in flight are then not
        // tracked by a new instance.
        return Service.START_NOT_STICKY;
    }

    /**
     * Called when the task was removed.
     *
     * @param rootIntent The intent
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called when the service is unbound
     *
     * @param intent The intent that needs to be unbound
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * A class that receives information from the file downloader.
     * This class keeps the cache up to date.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.gartatix.luisfonsi.extra.AUDIO_CACHE_FILENAME");
            // A broadcast belongs to the current session only when its cache file name matches
            // exactly. Otherwise the handlers below still act if the URI happens to exist in the
            // current cache.
            boolean isCurrentCache = fileName != null && fileName.equals(currentFileName);
            if ("com.gartatix.luisfonsi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.gartatix.luisfonsi.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && (isCurrentCache || currentCache.hasItem(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.gartatix.luisfonsi.extra.TO_PATH");
                    // Set the item to its downloading state
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Add to pending URIs to avoid downloading the same content twice.
                    addPending(fromUri);
                    // Broadcast the change
                    Intent downloading = new Intent();
                    downloading.setAction("com.gartatix.luisfonsi.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.gartatix.luisfonsi.extra.FROM_URI", fromUri);
                    downloading.putExtra("com.gartatix.luisfonsi.extra.TO_PATH", toPath);
                    // Local broadcast
                    localBroadcast.sendBroadcast(downloading);
                }
            }
            if ("com.gartatix.luisfonsi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.gartatix.luisfonsi.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && (isCurrentCache || currentCache.hasItem(fromUri)))
                {
                    // The final path comes from the downloader broadcast, not from the cache entry
                    // that still holds the temporary path.
                    String toPath = intent.getStringExtra("com.gartatix.luisfonsi.extra.TO_PATH");
                    // The service will assume flag=true
                    currentCache.setFlag(fromUri, true);
                    // Set the item to its downloaded state
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // A download for another named session is announced, and autoplayed, by the
                    // updater's result below instead.
                    boolean announce = isCurrentCache || fileName == null || fileName.isEmpty();
                    // Check if autoplay is requested.
                    if (announce && intent.getBooleanExtra("com.gartatix.luisfonsi.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.gartatix.luisfonsi.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                // A cancelled PendingIntent is ignored. The download is still
                                // recorded as complete.
                                autoplay.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Release the transfer if the resource was requested
                    // to be downloaded by this cache.
                    boolean releaseTransfer = isCurrentCache || isPending(fromUri);
                    // Remove from pending urls
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        // The set is dropped once it becomes empty, and isPending and addPending
                        // treat null as an empty set.
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    // Send the broadcast
                    if (announce) {
                        broadcastDownloaded(fromUri, toPath);
                    }
                    // Decrement active transfer counter
                    if (releaseTransfer) {
                        --activeTransfers;
                        // The counter is clamped at zero so that extra results, for example from
                        // other sessions, cannot push it negative and keep the service in the
                        // foreground.
                        if (activeTransfers <= 0) {
                            activeTransfers = 0;
                            // Save the new state
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Check if the download belongs to another cache than the current one.
                if (!isCurrentCache) {
                    // Start an AudioCacheUpdater service that will "transplant" the
                    // downloaded cache item into the other cache.
                    String toPath = intent.getStringExtra("com.gartatix.luisfonsi.extra.TO_PATH");
                    // A transplant needs the session name, the key and the path. Without any one
                    // of them the result is only applied to the current cache, if at all.
                    if (fileName != null
                            && !fileName.isEmpty()
                            && fromUri != null
                            && !fromUri.isEmpty()
                            && toPath != null
                            && !toPath.isEmpty())
                    {
                        Intent updater = new Intent("com.gartatix.luisfonsi.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        // Extras
                        if (intent != null) {
                            // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied so the updater can send them back with its SAVED broadcast.
                            updater.putExtras(intent.getExtras());
                        }
                        // Add the fileName for the updater
                        updater.putExtra("com.gartatix.luisfonsi.extra.AUDIO_CACHE_FILENAME", fileName);
                        updater.putExtra("com.gartatix.luisfonsi.extra.KEY", fromUri);
                        updater.putExtra("com.gartatix.luisfonsi.extra.PATH", toPath);
                        // Start the updater
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updater);
                    }
                }
            } else if ("com.gartatix.luisfonsi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.gartatix.luisfonsi.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && (isCurrentCache || currentCache.hasItem(fromUri)))
                {
                    // Missing extras default to 0, and a zero maximum shows an empty bar.
                    long progress = intent.getLongExtra("com.gartatix.luisfonsi.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.gartatix.luisfonsi.extra.TOTAL_BYTES", 0);
                    String displayName = "";
                    String path = intent.getStringExtra("com.gartatix.luisfonsi.extra.TO_PATH");
                    if (path != null) {
                        // The display name is the last path segment, for example
                        // "/cache/a/song.mp3" gives "song.mp3". Backslashes are tried only when no
                        // '/' is present.
                        int separatorIndex = path.lastIndexOf('/');
                        if (separatorIndex < 0) {
                            separatorIndex = path.lastIndexOf('\\');
                        }
                        if (separatorIndex >= 0) {
                            displayName = path.substring(separatorIndex + 1);
                        } else {
                            displayName = path;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                        .setContentText(displayName)
                        .setProgress((int)max, (int)progress, false)
                        .build();
                    // Update the notification
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.gartatix.luisfonsi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.gartatix.luisfonsi.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && (isCurrentCache || currentCache.hasItem(fromUri)))
                {
                    currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // Only transfers this instance counted are released, as in the DOWNLOADED
                    // branch.
                    if (isCurrentCache || isPending(fromUri)) {
                        // Remove from pending urls
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Decrement active transfer counter
                        --activeTransfers;
                        if (activeTransfers <= 0) {
                            activeTransfers = 0;
                            // Save if there have been changes
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.gartatix.luisfonsi.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.gartatix.luisfonsi.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && (isCurrentCache || currentCache.hasItem(fromUri)))
                {
                    currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.gartatix.luisfonsi.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        // Broadcast a generic error message
                        broadcastError();
                    }
                    // Release the transfer if the resource was requested
                    // to be downloaded by this cache.
                    if (isCurrentCache || isPending(fromUri)) {
                        // Remove from pending urls
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Decrement active transfer counter
                        --activeTransfers;
                        if (activeTransfers <= 0) {
                            activeTransfers = 0;
                            // Save the new state
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.gartatix.luisfonsi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.gartatix.luisfonsi.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Was the cache loaded to be merged and deleted?
                    boolean mergeAndDelete = intent.getBooleanExtra("com.gartatix.luisfonsi.extra.MERGE_AND_DELETE", false);
                    // A merge-and-delete load folds a stored session into the live one and then
                    // discards the stored copy. It never changes currentFileName.
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (fileName != null
                                && fileName.length() > 0
                                && !fileName.equals(currentFileName))
                        {
                            // The loader is expected to have registered the loaded map through
                            // putCache. When nothing is registered under this name, nothing is
                            // merged, deleted or broadcast.
                            AudioCacheMap newCache = getCache(fileName);
                            if (newCache != null) {
                                if (newCache != null) {
                                    newCache.deleteListener = deleteCallback;
                                    newCache.statusListener = statusListener;
                                    // Entries of the live cache are merged into the loaded map,
                                    // and that map then becomes the live cache under the current
                                    // name.
                                    if (newCache != currentCache && currentCache != null) {
                                        newCache.mergeFrom(currentCache);
                                    }
                                    // Switch the current cache
                                    currentCache = newCache;
                                    // Store it under the current file name
                                    putCache(currentFileName, currentCache);
                                }
                                // Don't set the currentFileName.
                                // Delete the stored map.
                                File cacheFile = getFileStreamPath(fileName);
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // Delete the file on a background thread
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success)
                                        {
                                            // Results are ignored here.
                                        }
                                    }).execute(path);
                                }
                                // Mark the filename as not found in the shared preferences
                                // Hence, a future request will be ignored.
                                markNotFound(AudioCacheService.this, fileName);
                                // Remove the cache from the global list
                                if (fileName != null
                                        && fileName.length() > 0
                                        && cacheMaps != null)
                                {
                                    cacheMaps.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Update the last change time
                            lastChangeTime = System.currentTimeMillis();
                            // Notify that the cache was merged.
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Normal loading, i.e. without a delete and merge.
                        // Update the current cache with the one that just got loaded.
                        if (fileName.equals(currentFileName)) {
                            // Switch to the loaded cache and merge the changes made
                            // to the cache in memory.
                            switchCache(fileName, true);
                            // Reset the queued filename if it is the same as the current fileName
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            // Notify the user
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.gartatix.luisfonsi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Notify the user of the cancellation.
                String fileName = intent.getStringExtra("com.gartatix.luisfonsi.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    // Notes that we no longer are loading the fileName
                    loadingFileName = "";
                }
            } else if ("com.gartatix.luisfonsi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.gartatix.luisfonsi.extra.FILENAME");
                // A missing file for a merge-and-delete request is recorded in the preferences so
                // that later loadCache calls skip it. No error is broadcast for it.
                if (intent.getBooleanExtra("com.gartatix.luisfonsi.extra.MERGE_AND_DELETE", false)) {
                    // A merge and delete was requested, so we need to mark the session as
                    // notfound.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        // Notify the user that the fileName wasn't found
                        broadcastError();
                        // Notes that we no longer are loading the fileName
                        loadingFileName = "";
                    }
                }
            } else if ("com.gartatix.luisfonsi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // An error occurred while loading the cache
                String fileName = intent.getStringExtra("com.gartatix.luisfonsi.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.gartatix.luisfonsi.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped without a broadcast. Only an
                // error for the load being tracked is reported.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        // Notify the user
                        broadcastError();
                        // Notes that we no longer are loading the fileName
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.gartatix.luisfonsi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.gartatix.luisfonsi.extra.FILENAME");
                // Results for any file other than the one being saved are ignored, so a late
                // result from an earlier save cannot advance lastSaveTime.
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    // Notify the user
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.gartatix.luisfonsi.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.gartatix.luisfonsi.extra.FILENAME", fileName);
                    // Local broadcast
                    localBroadcast.sendBroadcast(savedIntent);
                    // Reset the fileName we are saving
                    savingFileName = "";
                    // The queued load starts after a save ends in any way: saved, cancelled or
                    // failed. The same three branches must stay in step.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // Start loading the queued cache
                        startLoader(queuedFileName);
                        // Reset
                        queuedFileName = "";
                    }
                }
            } else if ("com.gartatix.luisfonsi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.gartatix.luisfonsi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    // Notes that we no longer are saving the fileName
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // Start loading the queued cache
                        startLoader(queuedFileName);
                        // Reset
                        queuedFileName = "";
                    }
                }
            } else if ("com.gartatix.luisfonsi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.gartatix.luisfonsi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Notify the user
                    broadcastError();
                    // Notes that we no longer are saving the fileName
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // Start loading the queued cache
                        startLoader(queuedFileName);
                        // Reset
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.gartatix.luisfonsi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.gartatix.luisfonsi.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.gartatix.luisfonsi.extra.PATH");
                    // Check if autoplay is requested.
                    if (intent.getBooleanExtra("com.gartatix.luisfonsi.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.gartatix.luisfonsi.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Is the download pending in this service?
                    if (isPending(fromUri)) {
                        // Remove from pending urls
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Don't update the current cache.
                        // Merely broadcast the change
                        broadcastDownloaded(fromUri, toPath);
                        // Decrement active transfer counter
                        --activeTransfers;
                        if (activeTransfers <= 0) {
                            activeTransfers = 0;
                            // Save if there have been changes
                            saveIfChanged();
                            // Also stop the foreground service notification
                            stopForeground(true);
                        }
                    } else {
                        // Just broadcast that something was downloaded.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.gartatix.luisfonsi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Something was cancelled. Check if it is us...
                String fromUri = intent.getStringExtra("com.gartatix.luisfonsi.extra.KEY");
                // CANCELLED and ERROR from the updater release a transfer only for URIs this
                // instance still marks as pending.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    // Remove from pending urls
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    // Decrement active transfer counter
                    --activeTransfers;
                    if (activeTransfers <= 0) {
                        activeTransfers = 0;
                        // Save if there have been changes
                        saveIfChanged();
                        // Also stop the foreground service notification
                        stopForeground(true);
                    }
                }
            } else if ("com.gartatix.luisfonsi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Something failed. Check if it is us...
                String fromUri = intent.getStringExtra("com.gartatix.luisfonsi.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    // Remove from pending urls
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    // Decrement active transfer counter
                    --activeTransfers;
                    if (activeTransfers <= 0) {
                        activeTransfers = 0;
                        // Save if there have been changes
                        saveIfChanged();
                        // Also stop the foreground service notification
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
