/*
 * Wraps the framework AsyncTask for callers that supply their work as a listener. The pre-execute,
 * background and post-execute steps hand off to the dialog and the listener in that order, and the
 * dialog is the only state shared between them.
 */
package com.pelratra.iptv.netutil;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs the listener's onTaskExecuting off the main thread and hands its result to onTaskFinish on
 * the main thread, with a progress dialog meanwhile when showProgress is set.
 */
public class CommonAsyncTask extends AsyncTask<Void, Void, Boolean> {

    public interface asyncTaskListener {
        Boolean onTaskExecuting();

        void onTaskFinish(Boolean result);
    }

    private final Context context;
    private final boolean showProgress;
    private final asyncTaskListener listener;
    private ProgressDialog progressDialog;

    public CommonAsyncTask(Context context, boolean showProgress, asyncTaskListener listener) {
        this.context = context;
        this.showProgress = showProgress;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            // The dialog is only created here, so without showProgress it stays null and
            // onPostExecute has to check it.
            progressDialog = ProgressDialog.show(context, null, null);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // This runs on a worker thread, so onTaskExecuting must not touch views; a null it returns
        // reaches onTaskFinish unchanged.
        return listener.onTaskExecuting();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        listener.onTaskFinish(result);
    }
}
