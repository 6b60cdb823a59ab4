/*
 * Deletes one file off the main thread: execute takes the path as its first argument,
 * doInBackground returns the result of File.delete, and onPostExecute hands that boolean to the
 * listener given at construction, which must not be null.
 */
package com.mivorio.dev841869.app994360;

import android.os.AsyncTask;

import java.io.File;

/**
 * An {@link AsyncTask} that deletes the file at the given path in the background and tells its
 * listener on the main thread whether the file was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onFileDeleted(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleter(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onFileDeleted(deleted);
    }
}
