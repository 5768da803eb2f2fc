package com.bravenix.anak.sekolahminggu2;

import android.os.AsyncTask;

import java.io.File;

// Deletes files off the main thread, then tells the listener on the main thread whether all went.
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onDeleted(boolean deleted);
    }

    private final Listener listener;

    public DeleteFileTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleted(deleted);
    }
}
