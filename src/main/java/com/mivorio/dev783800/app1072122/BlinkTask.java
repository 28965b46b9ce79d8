/*
 * Runs run with the first parameter on AsyncTask's background thread and catches any exception
 * into a field. onPostExecute then hands that exception to the listener on the main thread, beside
 * a null result. Values the subclass publishes reach onBlink one call at a time.
 */
package com.mivorio.dev783800.app1072122;

import android.os.AsyncTask;

/**
 * A background task on one parameter that reports to a BlinkListener: its progress through
 * onBlink, then once onComplete with its result or the exception it failed with. After
 * cancel(true), onComplete is not called.
 */
public abstract class BlinkTask<P> extends AsyncTask<P, Object, Object> {

    private final BlinkListener listener;
    private Exception exception;

    protected BlinkTask(BlinkListener listener) {
        this.listener = listener;
    }

    /** The work, on the background thread. */
    protected abstract Object run(P param) throws Exception;

    @SafeVarargs
    @Override
    protected final Object doInBackground(P... params) {
        try {
            return run(params[0]);
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // Only the first value of each publishProgress call is passed on.
        listener.onBlink(values[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onComplete(this, result, exception);
    }
}
