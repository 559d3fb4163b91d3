/*
 * Downloads one URI at a time to a file on the IntentService worker thread and reports each stage
 * through local broadcasts: downloading, progress, downloaded, cancelled or error. Every broadcast
 * copies the requesting intent's extras and then sets its own URI and path extras. onHandleIntent
 * stores the running request's URI and timestamp in volatile fields. onStartCommand reads them on
 * the main thread to decide whether a cancel intent targets that download. A matching cancel sets
 * the cancelled flag on the service and on the live ProgressReporter, which returns it from
 * onProgress to FileFetcher. After the fetch, onHandleIntent checks the flag and sends cancelled
 * instead of downloaded.
 */
package com.obletra.elavemmusica;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread
     * after the fetch, so it must be volatile.
     */
    private volatile boolean cancelled;
    /**
     * Set per request by onHandleIntent and compared in onStartCommand; the timestamp is 0 when
     * the request carried none.
     */
    private volatile String currentUri;
    private volatile long timestamp;
    /**
     * Replaced for each download and null until the first one starts, hence the null checks before
     * flagging it.
     */
    ProgressReporter progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A fetch still running on the worker thread sees this through the reporter's flag.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel intents are acted on here, on the main thread, because onHandleIntent only takes
        // the next intent after the current download finishes.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.obletra.elavemmusica.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.obletra.elavemmusica.extra.FROM_URI");
                long cancellationTimestamp = intent.getLongExtra("com.obletra.elavemmusica.extra.TIMESTAMP", 0);
                // A cancel matches if either timestamp is 0 or the cancel is not older. A cancel
                // stamped 1000 stops a download stamped 900 but not one stamped 1100, so an old
                // cancel cannot stop a newer request for the same URI.
                boolean timestampOk = (cancellationTimestamp == 0 || timestamp == 0 || cancellationTimestamp >= timestamp);
                // A cancel with no URI stops whatever is running. An empty URI never matches.
                // Otherwise the URI must equal the running one and the timestamp check must pass.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && timestampOk)) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    // Reports the running download's URI, not the URI in the cancel intent, which
                    // may be null.
                    broadcastCancelled(currentUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        currentUri = intent.getStringExtra("com.obletra.elavemmusica.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.obletra.elavemmusica.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.obletra.elavemmusica.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.obletra.elavemmusica.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.obletra.elavemmusica.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is on unless the request turns it off. The accept header and the list of
        // refused MIME types may be null and are passed on unchanged.
        boolean overwriteIfExists = intent.getBooleanExtra("com.obletra.elavemmusica.extra.OVERWRITE", true);
        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteIfExists, intent);
            // This is checked before the file, so a fetch that was cancelled but still returned a
            // file is reported as cancelled.
            if (cancelled) {
                broadcastCancelled(currentUri, intent);
            } else if (file != null) {
                final String fromUri = currentUri;
                final String toFilePath = file.getAbsolutePath();
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.obletra.elavemmusica.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Request extras go in first so that TO_PATH is then replaced by the resolved file
                // path, which differs from the request when a directory was given.
                if (intent != null) downloadedIntent.putExtras(intent.getExtras());
                downloadedIntent.putExtra("com.obletra.elavemmusica.extra.FROM_URI", fromUri);
                downloadedIntent.putExtra("com.obletra.elavemmusica.extra.TO_PATH", toFilePath);
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        }
    }

    /**
     * Returns the target file, or null when the fetch threw an IOException (after broadcasting the
     * error). An IllegalArgumentException for an unguessable name is not caught here and leaves
     * onHandleIntent.
     */
    private File downloadFile(final String sourceUri, final String outputPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, boolean overwriteIfExists, Intent originalIntent) {
        File file = null;
        if (sourceUri != null && outputPath != null) {
            file = new File(outputPath);
            if (file.isDirectory()) {
                // For a URI ending in "/song.mp3", the guessed name is "song.mp3", and it is
                // placed inside the given directory.
                String remoteName = URLUtil.guessFileName(sourceUri, null, null);
                if (remoteName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, remoteName);
            }
            if (overwriteIfExists || !file.exists()) {
                WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
                // WIFI_MODE_FULL keeps the Wi-Fi radio active for the duration of the fetch.
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    // Acquire WiFi lock while downloading
                    if (wifiLock != null) {
                        // Without reference counting, a single release frees the lock however many
                        // times it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                            // Do not fail downloading because of this
                        }
                    }

                    // Broadcast that the download started
                    String absOutputPath = file.getAbsolutePath();
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.obletra.elavemmusica.FileDownloader.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (originalIntent != null) downloadingIntent.putExtras(originalIntent.getExtras());
                    downloadingIntent.putExtra("com.obletra.elavemmusica.extra.FROM_URI", sourceUri);
                    downloadingIntent.putExtra("com.obletra.elavemmusica.extra.TO_PATH", absOutputPath);
                    broadcastManager.sendBroadcast(downloadingIntent);

                    // Do fetch
                    progressListener = new ProgressReporter(sourceUri, new Intent(originalIntent));
                    FileFetcher.fetch(sourceUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(sourceUri, e.getMessage(), originalIntent);
                    // A null result tells onHandleIntent to send nothing further, since the error
                    // is already broadcast.
                    file = null;
                } finally {
                    // The lock is released only if it is held, because acquire may have failed
                    // above.
                    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
                }
            }
        }
        return file;
    }

    /**
     * Sends CANCELLED with the request's extras, and FROM_URI set last so it overrides any copied
     * value.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.obletra.elavemmusica.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) cancelledIntent.putExtras(originalIntent.getExtras());
        cancelledIntent.putExtra("com.obletra.elavemmusica.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * The message may be null when the exception carried none.
     */
    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.obletra.elavemmusica.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) errorIntent.putExtras(originalIntent.getExtras());
        errorIntent.putExtra("com.obletra.elavemmusica.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.obletra.elavemmusica.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Receives FileFetcher's callbacks for one fetch and turns each progress report into a
     * PROGRESS broadcast. Its cancelled flag is set from the main thread, and onProgress hands it
     * back to the fetcher.
     */
    private final class ProgressReporter implements FileFetcher.ProgressListener {

        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // Report progress every 5% of the total bytes, but no more often than every 2 MiB
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress is broadcast, and each later call returns true.
            if (!cancelled) {
                String fromUri = this.fromUri;
                long totalBytes = this.totalBytes;
                Intent originalIntent = this.originalIntent;

                // Broadcast progress
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.obletra.elavemmusica.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) progressIntent.putExtras(originalIntent.getExtras());
                progressIntent.putExtra("com.obletra.elavemmusica.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.obletra.elavemmusica.extra.PROGRESS_BYTES", progressBytes);
                progressIntent.putExtra("com.obletra.elavemmusica.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            // True tells the fetcher that the download has been cancelled.
            return cancelled;
        }
    }

}
