/*
 * Runs queued download requests one at a time on the IntentService worker thread: each streams
 * FROM_URI into TO_PATH plus ".part", then renames that file to TO_PATH. Every broadcast
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) holds the request's extras. Cancels are
 * recorded on the main thread in onStartCommand and checked by the worker between chunks through
 * the shared cancelTimes map.
 */
package com.gartatix.luisfonsi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on its worker thread, through a temporary
 * file that is renamed when complete. Every broadcast carries the extras of its request.
 */
public class FileDownloader extends IntentService
{
    // The time of the last cancel of each URI: a request of that URI made before it is dropped.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager localBroadcast;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Taken on the main thread, so that a cancel reaches the download that is running.
        if (intent != null && "com.gartatix.luisfonsi.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A cancel without TIMESTAMP counts as made now. The intent still goes to super, so it
            // is queued and later ignored by onHandleIntent.
            cancelTimes.put(intent.getStringExtra("com.gartatix.luisfonsi.extra.FROM_URI"),
                    intent.getLongExtra("com.gartatix.luisfonsi.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request)
    {
        Long cancelTime = cancelTimes.get(request.getStringExtra("com.gartatix.luisfonsi.extra.FROM_URI"));
        // Cancelled when the request's TIMESTAMP is not later than the last cancel of its URI:
        // requested at 1000 and cancelled at 1500 is dropped, while a new request at 2000 runs. A
        // request without TIMESTAMP reads as 0.
        return cancelTime != null
                && request.getLongExtra("com.gartatix.luisfonsi.extra.TIMESTAMP", 0) <= cancelTime;
    }

    private void broadcast(Intent request, String name)
    {
        broadcast(request, name, new Intent());
    }

    private void broadcast(Intent request, String name, Intent extras)
    {
        Intent intent = new Intent("com.gartatix.luisfonsi.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras first, then the added ones, so an added extra with the same key wins.
        intent.putExtras(request);
        intent.putExtras(extras);
        localBroadcast.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Download requests have no action; a cancel is handled in onStartCommand.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        File toFile = new File(intent.getStringExtra("com.gartatix.luisfonsi.extra.TO_PATH"));
        File tempFile = new File(toFile.getPath() + ".part");
        // Checked before the existence test, so a cancelled request reports CANCELLED even if the
        // file is already there.
        if (isCancelled(intent)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        // An existing file counts as done without any network access unless OVERWRITE is true.
        if (toFile.exists() && !intent.getBooleanExtra("com.gartatix.luisfonsi.extra.OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        try {
            URLConnection connection = new URL(intent.getStringExtra("com.gartatix.luisfonsi.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.gartatix.luisfonsi.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // An HTTP status of 400 or above becomes an IOException with code and message, which
            // ends in ERROR.
            if (connection instanceof HttpURLConnection
                    && ((HttpURLConnection) connection).getResponseCode() >= 400)
            {
                HttpURLConnection http = (HttpURLConnection) connection;
                throw new IOException(http.getResponseCode() + " " + http.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.gartatix.luisfonsi.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off before matching: "text/html; charset=utf-8" is checked as
            // "text/html".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException(type);
            }
            long total = connection.getContentLength();
            long bytes = 0;
            // Starts at 0, so the first chunk always reports progress; later reports are at least
            // 500 ms apart.
            long progressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    if (isCancelled(intent)) {
                        // The partial file is deleted and the return closes both streams; a cancel
                        // never touches TO_PATH.
                        tempFile.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    // At most two progress reports a second
                    if (System.currentTimeMillis() - progressTime >= 500) {
                        progressTime = System.currentTimeMillis();
                        broadcast(intent, "PROGRESS", new Intent()
                                .putExtra("com.gartatix.luisfonsi.extra.PROGRESS_BYTES", bytes)
                                .putExtra("com.gartatix.luisfonsi.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // Only a complete temp file is renamed, so TO_PATH never holds a partial download; a
            // failed rename goes to ERROR.
            if (!tempFile.renameTo(toFile)) {
                throw new IOException(toFile.getPath());
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException ex) {
            // Any failure removes the partial file; ERROR_MESSAGE is download_failed formatted
            // with the exception's text.
            tempFile.delete();
            broadcast(intent, "ERROR", new Intent().putExtra("com.gartatix.luisfonsi.extra.ERROR_MESSAGE",
                    getString(R.string.download_failed, ex.toString())));
        }
    }
}
