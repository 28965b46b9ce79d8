package com.mivorio.dev783800.app1072122;

/**
 * Receives a BlinkTask's reports, on the main thread.
 */
public interface BlinkListener {

    /** A progress report of the running task. */
    void onBlink(Object state);

    /**
     * The task has finished: result is what it produced (null on failure), exception what made it
     * fail (null on success). Not called for a cancelled task.
     */
    void onComplete(Object task, Object result, Exception exception);
}
