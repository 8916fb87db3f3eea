package com.gartatix.luisfonsi;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache of one session: audio URIs mapped to the items of their cached files. It holds
 * at most capacity items; past that, the least recently used one is dropped and its file deleted.
 */
public class AudioCacheMap
{
    /**
     * Told when the file of a dropped item has been deleted, or could not be.
     */
    public interface CacheDeleteListener
    {
        void onDelete(String uri, String path, boolean success);
    }

    /**
     * With capacity 0 every entry is removed as soon as it is put, so writes to EMPTY leave it
     * empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheListener.StatusListener statusListener;
    CacheDeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        // In access order, so the eldest entry is the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Checked after each insertion, so at most the eldest entry goes per put. A putAll
                // of more than capacity items keeps only the last capacity of them.
                if (size() <= capacity) {
                    return false;
                }
                // Only a flagged item's file is deleted; an unflagged item is just dropped.
                if (eldest.getValue().flag) {
                    String path = getFilePath(eldest.getKey());
                    // A file that is already gone counts as deleted.
                    boolean success = new File(path).delete() || !new File(path).exists();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDelete(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Reads the map that save wrote to the app's file of the given name.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheMap load(Context context, String fileName) throws IOException
    {
        // A loaded map gets the default capacity and no delete listener, whatever it had when
        // saved. Flagged items dropped for capacity still have their files deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            map.items.putAll((Map<String, CacheItem>) in.readObject());
        } catch (ClassNotFoundException | ClassCastException ex) {
            // A file holding some other class is reported as an IOException, like an unreadable
            // one.
            throw new IOException(ex);
        }
        return map;
    }

    void save(Context context, String fileName) throws IOException
    {
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            // Writing a copy holds the lock only while copying, not during file I/O. The copy runs
            // from least to most recently used, and load's putAll keeps that order.
            out.writeObject(copyItems());
        }
    }

    private synchronized LinkedHashMap<String, CacheItem> copyItems()
    {
        return new LinkedHashMap<>(items);
    }

    /**
     * Takes the items of the other map, over those of this one.
     */
    void mergeFrom(AudioCacheMap other)
    {
        // The other map's lock is taken and released before this one is taken, so two maps merging
        // into each other cannot deadlock.
        Map<String, CacheItem> otherItems = other.copyItems();
        synchronized (this) {
            items.putAll(otherItems);
        }
    }

    /**
     * Caller must hold the lock. Creating a missing item may evict the eldest entry, and get marks
     * the item most recently used.
     */
    private CacheItem item(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    synchronized void setProgress(String uri, int progress)
    {
        item(uri).progress = progress;
    }

    void setProgressStatus(String uri, int progress, CacheItem.Status status)
    {
        // Two separate lock holds: another thread may see the new progress with the old status.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    void setStatus(String uri, CacheItem.Status status)
    {
        synchronized (this) {
            item(uri).status = status;
        }
        // Outside the lock, so the listener may call back into this map.
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    synchronized void setFlag(String uri, boolean flag)
    {
        item(uri).flag = flag;
    }

    synchronized void setPath(String uri, String path)
    {
        item(uri).path = path;
    }

    synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        // A missing URI gets a new neutral item that is not added to the map. Because of access
        // order, a read still counts as a use.
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String uri)
    {
        return getItem(uri).status;
    }

    synchronized boolean hasItem(String uri)
    {
        return items.containsKey(uri);
    }

    boolean isCached(String uri)
    {
        return getItem(uri).flag;
    }

    /**
     * The cache folder of the app: on Android, java.io.tmpdir is the app's cache directory.
     */
    String getDirectory()
    {
        return System.getProperty("java.io.tmpdir");
    }

    /**
     * A name derived from the whole URI, so that two URIs don't share a file.
     */
    String getFileName(String uri)
    {
        // Name-based (version 3) UUID of the URI's bytes in the platform charset: the same URI
        // always gives the same name.
        return UUID.nameUUIDFromBytes(uri.getBytes()).toString();
    }

    String getFilePath(String uri)
    {
        return getDirectory() + File.separator + getFileName(uri);
    }

    /**
     * The partial file, beside the file, while it is downloaded.
     */
    String getTempPath(String uri)
    {
        // Same path FileDownloader writes to when getFilePath is its TO_PATH.
        return getFilePath(uri) + ".part";
    }
}
