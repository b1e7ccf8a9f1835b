/*
 * Gives callers a one-shot background run: excute shows the dialog, runs Task.execute on a worker
 * thread, then dismisses the dialog and calls the callback, if one is set, on the main thread.
 */
package com.pelratra.iptv.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs a Task in the background behind a progress dialog, then the Callback on the main thread.
 */
public class Interlude {

    public abstract static class Task {
        /**
         * Used only by the dialog. Cancelling it closes the dialog, but the task keeps running and
         * the callback still fires.
         */
        private final boolean cancelable;

        public Task(boolean cancelable) {
            this.cancelable = cancelable;
        }

        public abstract void execute();
    }

    public interface Callback {
        void onCompleted();
    }

    private final Context context;
    private final Task task;
    /**
     * Read when the work ends, so a callback set after excute but before completion still takes
     * effect.
     */
    private Callback callback;

    public Interlude(Context context, Task task) {
        this.context = context;
        this.task = task;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void excute() {
        final ProgressDialog progressDialog = ProgressDialog.show(context, null, null, true, task.cancelable);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                task.execute();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                progressDialog.dismiss();
                if (callback != null) {
                    callback.onCompleted();
                }
            }
        }.execute();
    }
}
