/*
 * Deletes the file at the first path given to execute on a background thread. It then passes
 * whether File.delete succeeded to the callback on the main thread.
 */
package com.torvalin.laguilir7offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result there.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultCallback {
        void onResult(boolean success);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // A null or empty path fails without touching the disk, and any paths after the first are
        // ignored.
        if (paths == null || paths.length == 0 || paths[0] == null || paths[0].length() == 0)
            return false;
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With no callback the result is dropped; a null result counts as failure.
        if (callback != null)
            callback.onResult(success != null && success);
    }
}
