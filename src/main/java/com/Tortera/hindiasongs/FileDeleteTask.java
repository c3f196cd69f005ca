/*
 * Deletes the given paths off the UI thread and hands one boolean to a callback on the main
 * thread.
 */
package com.Tortera.hindiasongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether none of them remains.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean result = true;
        for (String path : paths)
        {
            File f = new File(path);
            // The return value of delete() is not used; the existence check below decides.
            f.delete();
            // True only if every path is gone; a file that never existed counts as deleted, and no
            // paths at all gives true.
            if (f.exists()) result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // Runs on the main thread after doInBackground returns.
        callback.onResult(result);
    }
}
