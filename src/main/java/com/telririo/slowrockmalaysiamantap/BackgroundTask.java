/*
 * Deletes the given file paths on a worker thread and passes the overall outcome to the caller's
 * TaskCallback on the main thread.
 */
package com.telririo.slowrockmalaysiamantap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback, on the main thread, whether every one
 * of them went.
 */
public class BackgroundTask extends AsyncTask<String, Void, Boolean>
{
    public interface TaskCallback
    {
        void onResult(boolean success);
    }

    private final TaskCallback callback;

    public BackgroundTask(TaskCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        callback.onResult(deleted);
    }
}
