package com.gartatix.luisfonsi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background, then tells the callback whether all of
 * them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteCallback
    {
        void onResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths) {
            // Not short-circuited, so every path is tried after a failure; a path already gone
            // counts as a failure.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // Runs on the main thread.
        callback.onResult(success);
    }
}
