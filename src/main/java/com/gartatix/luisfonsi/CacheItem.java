package com.gartatix.luisfonsi;

import java.io.Serializable;

/**
 * An item of the audio cache: the path of its file, its download progress and status, and its
 * flag, which is set while the file is in the cache.
 */
public class CacheItem implements Serializable
{
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    int progress;
    Status status = Status.READY;
    /**
     * Eviction deletes an item's file only when this is set.
     */
    boolean flag;

    /**
     * The neutral item, for URIs that are not in a cache.
     */
    public static CacheItem empty()
    {
        // A new object on each call, so changes to it reach no cache.
        return new CacheItem();
    }
}
