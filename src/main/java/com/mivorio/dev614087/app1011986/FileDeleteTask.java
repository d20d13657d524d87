package com.mivorio.dev614087.app1011986;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports the result on the main thread. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    /**
     * The callback is called on the main thread by onPostExecute().
     */
    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file does not exist or could
        // not be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteResult(success);
    }
}
