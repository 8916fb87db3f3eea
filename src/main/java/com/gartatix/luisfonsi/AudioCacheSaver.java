/*
 * Writes the cache map registered in memory under FILENAME to the app's private file of the same
 * name on the worker thread, then broadcasts SAVED or ERROR. The service goes to the foreground in
 * onCreate, before any request is handled, through startForeground, which AudioCacheUpdater also
 * uses.
 */
package com.gartatix.luisfonsi;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under FILENAME to the app's file of that name.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The services that AudioCacheService starts with startForegroundService go to the foreground,
     * as it does.
     */
    static void startForeground(Service service)
    {
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Runs before onHandleIntent, so the service is in the foreground for the whole save.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.gartatix.luisfonsi.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        // With no map registered under the name, nothing is written and the result stays ERROR.
        if (cache != null) {
            try {
                cache.save(this, fileName);
                result = "SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.gartatix.luisfonsi.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader and the updater, this copies only FILENAME back, not every extra of
        // the request.
        broadcast.putExtra("com.gartatix.luisfonsi.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
