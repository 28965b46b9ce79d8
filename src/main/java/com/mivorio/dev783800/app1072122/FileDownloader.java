/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * as a local broadcast that carries the request's extras. onHandleIntent reads the request.
 * downloadFile then resolves the target file, holds a WifiLock and hands the transfer to
 * HttpDownloader with a ProgressListener, and the outcome becomes a downloaded or error broadcast.
 * Cancel intents are acted on in onStartCommand on the main thread, even while a download runs, by
 * setting the volatile cancelled flags that the worker and the listener read. fromUri and
 * timestamp describe the current download so that a cancel can be matched against it.
 */
package com.mivorio.dev783800.app1072122;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * onStartCommand recognises a cancel by this action; it names its target through
     * EXTRA_FROM_URI and, optionally, EXTRA_TIMESTAMP.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev783800.app1072122.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev783800.app1072122.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev783800.app1072122.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev783800.app1072122.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev783800.app1072122.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev783800.app1072122.extra.ERROR_MESSAGE";
    /**
     * Defaults to true when absent; false keeps an existing target file and reports it as
     * downloaded without fetching it.
     */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev783800.app1072122.extra.OVERWRITE";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev783800.app1072122.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev783800.app1072122.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Time of a request or a cancel; 0, the default when absent, makes the stale-cancel check in
     * onStartCommand pass.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev783800.app1072122.extra.TIMESTAMP";

    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev783800.app1072122.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev783800.app1072122.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev783800.app1072122.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev783800.app1072122.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev783800.app1072122.FileDownloader.broadcast.ERROR";

    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile; reset at the start of each download.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the current request, set in onHandleIntent and compared against
     * incoming cancels.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Replaced for each download and kept here so that a cancel or onDestroy can flag the listener
     * of the running transfer.
     */
    ProgressListener listener;

    private File downloadFile(String uriString, String pathArg, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (uriString == null || pathArg == null) return null;
        File path = new File(pathArg);
        File file;
        // A directory target takes a filename guessed from the URL; any other path is used as the
        // file itself.
        if (path.isDirectory()) {
            // Determine the filename from the URL.
            final String filename = URLUtil.guessFileName(uriString, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(path, filename);
        } else {
            file = path;
        }

        // Returns before any downloading broadcast or WifiLock; the caller still reports this
        // existing file as downloaded unless cancelled.
        if (!overwrite && file.exists()) {
            return file;
        }

        // Acquire a WifiLock so we don't lose wifi connection while downloading a file.
        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it however acquire
                // went.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A device that refuses the lock only loses the lock; the download still goes
                    // ahead.
                    e.printStackTrace();
                }
            }

            String filePath = file.getAbsolutePath();
            this.broadcastDownloading(uriString, filePath, intent);
            // The intent is copied so progress broadcasts carry the request's extras.
            this.listener = new ProgressListener(uriString, new Intent(intent));
            HttpDownloader.download(uriString, file, acceptHeader, unacceptableMimeTypes, this.listener);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(uriString, e.getMessage(), intent);
            return null;
        } finally {
            // Release the WifiLock (if we acquired it)
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Like every broadcast here, it starts from the request's extras and then sets the URI and
     * result fields, so receivers can tell which request it answers.
     */
    private void broadcastCancelled(String uriString, Intent intent) {
        Intent result = new Intent();
        result.setAction(BROADCAST_CANCELLED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null)
            result.putExtras(intent.getExtras());
        result.putExtra(EXTRA_FROM_URI, uriString);
        this.broadcastManager.sendBroadcast(result);
    }

    private void broadcastError(String uriString, String errorMessage, Intent intent) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null)
            result.putExtras(intent.getExtras());
        result.putExtra(EXTRA_FROM_URI, uriString);
        result.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        this.broadcastManager.sendBroadcast(result);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        Intent result = new Intent();
        result.setAction(FileDownloader.BROADCAST_DOWNLOADING);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            result.putExtras(intent.getExtras());
        result.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        result.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        this.broadcastManager.sendBroadcast(result);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent result = new Intent();
        result.setAction(FileDownloader.BROADCAST_DOWNLOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            result.putExtras(intent.getExtras());
        result.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        result.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        this.broadcastManager.sendBroadcast(result);
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the worker and the listener, so a download still running stops sending
        // progress and is not reported as downloaded.
        cancelled = true;
        if (listener != null) listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has already handled a cancel; it still comes through the queue.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // A cancel ends only the download it names; the next one starts uncancelled.
        cancelled = false;
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // A missing source or target yields an error broadcast, whose URI may be null.
        if (this.fromUri == null || toPath == null) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile = this.downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // This is checked before the success branch, so a cancelled download is not reported as
        // downloaded even if a file came back. onStartCommand has reported it cancelled.
        if (cancelled) {
            return;
        }
        if (downloadedFile != null) {
            String filePath = downloadedFile.getAbsolutePath();
            this.broadcastDownloaded(this.fromUri, filePath, intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                    // A stale cancel is ignored: against a download stamped 100, a cancel stamped
                    // 90 fails while 100 or 120 passes, and a zero on either side always passes.
                    boolean valid = timestamp == 0L || this.timestamp == 0L || timestamp >= this.timestamp;
                    // A null URI cancels whatever is current and an empty one matches nothing;
                    // otherwise the URI must equal the current one and pass the timestamp check.
                    // The cancelled broadcast names the current URI, not the cancel's.
                    if (uriString == null || (uriString.length() > 0 && uriString.equals(this.fromUri) && valid)) {
                        cancelled = true;
                        if (listener != null) listener.cancelled = true;
                        broadcastCancelled(this.fromUri, intent);
                    }
                }
            }
        }
        // Every intent, cancels included, is still handed on to be queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    final class ProgressListener
            implements HttpDownloader.DownloadListener {
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;
        private Intent intent;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Returns 5% of the expected size but never less than 2 MiB: 100,000,000 bytes gives
            // 5,000,000, while 10,000,000 bytes, or a size still 0, gives 2,097,152.
            return Math.max((int) (0.05 * this.totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Progress is broadcast only while uncancelled, and every call hands the flag back to
            // HttpDownloader.
            if (!this.cancelled) {
                FileDownloader.this.broadcastProgress(this.fromUri, bytes, this.totalBytes, this.intent);
            }
            return cancelled;
        }
    }

    private void broadcastProgress(String uriString, long bytesDownloaded, long totalSize, Intent intent) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PROGRESS);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            result.putExtras(intent.getExtras());
        result.putExtra(EXTRA_FROM_URI, uriString);
        result.putExtra(EXTRA_PROGRESS_BYTES, bytesDownloaded);
        result.putExtra(EXTRA_TOTAL_BYTES, totalSize);
        broadcastManager.sendBroadcast(result);
    }
}
