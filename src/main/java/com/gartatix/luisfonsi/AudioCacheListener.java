package com.gartatix.luisfonsi;

/**
 * Implemented by the audio cache.
 */
public interface AudioCacheListener
{
    /**
     * Told of every status change of a cached item.
     */
    interface StatusListener
    {
        /**
         * Called on the thread that set the status, outside the map's lock.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
