package com.gartatix.luisfonsi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache map stored in the app's file FILENAME and registers it under that name.
 * Its broadcast hands FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.gartatix.luisfonsi.extra.FILENAME");
        // Stays ERROR for any IOException other than a missing file, whose stack trace is only
        // printed.
        String result = "ERROR";
        try {
            // The map is registered only if the whole file was read.
            AudioCacheService.putCache(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        Intent broadcast = new Intent("com.gartatix.luisfonsi.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers get FILENAME and MERGE_AND_DELETE
        // back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
