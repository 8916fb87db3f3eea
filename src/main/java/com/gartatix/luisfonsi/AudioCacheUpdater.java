/*
 * Marks one key of a named cache session as downloaded, with its path and flag, then writes that
 * session's whole map to its file and broadcasts SAVED or ERROR. It changes the map held in memory
 * when one is registered, so that map's status listener hears of it; otherwise it works on the
 * stored or a new map.
 */
package com.gartatix.luisfonsi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a download of another session than the current one in that session's cache
 * (AUDIO_CACHE_FILENAME) and saves it. Its broadcast carries the extras of the request.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents with any other action are dropped with no broadcast.
        if (!"com.gartatix.luisfonsi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.gartatix.luisfonsi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.gartatix.luisfonsi.extra.KEY");
        String result = "ERROR";
        try {
            // The session's map in memory if it has one, else the stored one
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException ex) {
                    // No stored file yet, so a new map with the default capacity is used; any
                    // other read failure goes to ERROR and nothing is saved.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // Path and flag are set before the status, so a status listener told of DOWNLOADED
            // finds both already in place.
            cache.setPath(key, intent.getStringExtra("com.gartatix.luisfonsi.extra.PATH"));
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.save(this, fileName);
            result = "SAVED";
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        Intent broadcast = new Intent("com.gartatix.luisfonsi.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
