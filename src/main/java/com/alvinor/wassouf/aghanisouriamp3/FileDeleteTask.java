package com.alvinor.wassouf.aghanisouriamp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the outcome on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onFinished(success);
        }
    }

    /**
     * Receives the outcome of the deletion on the main thread.
     */
    public interface FileDeleteCallback {
        void onFinished(boolean success);
    }
}
