package com.NorriRix.healty.chudev;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files in the background and sends local broadcasts about
 * the state and progress of the download.
 */
public class FileDownloader extends IntentService {

    /**
     * Volatile because onHandleIntent writes these on the worker thread, while onStartCommand and
     * onDestroy read or set them on the main thread.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;
    private volatile String fromUri;
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /*
     * This is where we actually download the file.
     */
    volatile ProgressListener downloadListener;
    /**
     * Returns the target file on success, or an existing file when overwrite is false. Returns
     * null after an IOException, which has already been broadcast as an error. An
     * IllegalArgumentException for an unguessable filename is not caught here.
     */
    private File downloadFile(String downloadUrl, String localPath, String acceptHeader, Collection<String> unacceptedMimeTypes, boolean overwrite, Intent originalIntent) {
        if (downloadUrl == null || localPath == null) return null;

        // prepare destination file path
        File localFile = new File(localPath);
        // A directory target gets its file name guessed from the URL.
        if (localFile.isDirectory()) {
            // guess the downloaded filename
            String localFilename = URLUtil.guessFileName(downloadUrl, null, null);
            if (localFilename != null) {
                localFile = new File(localFile, localFilename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // check to see if we want to overwrite the existing file
        if (!overwrite && localFile.exists()) {
            // The existing file is reused without a download, and the caller still reports it as
            // downloaded.
            return localFile;
        }

        // hold a wifi lock while we're downloading
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees the
                // lock.
                wifiLock.setReferenceCounted(false);

                try {
                    // If acquire throws UnsupportedOperationException, the download still runs
                    // without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                    // continue the download without the lock
                }
            }

            // broadcast that we've started downloading
            broadcastDownloading(downloadUrl, localFile.getAbsolutePath(), originalIntent);

            // set up the download listener
            this.downloadListener = new ProgressListener(downloadUrl, new Intent(originalIntent));
            // ...and start downloading
            HttpDownloader.download(downloadUrl, localFile, acceptHeader, unacceptedMimeTypes, this.downloadListener);

            // Any return from download() without an IOException counts as success here. The caller
            // decides whether a cancel overrides it.
            return localFile;
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(downloadUrl, ex.getMessage(), originalIntent);
            return null;
        } finally {
            // always release the wifi lock, whatever happened during the download
            if (wifiLock != null && wifiLock.isHeld()) {
                // isHeld guards the case where acquire threw and the lock was never taken.
                wifiLock.release();
            }
        }
    }

    /**
     * Like every broadcast method, this copies the caller's extras first, so the service's own
     * keys overwrite same-named ones.
     */
    private void broadcastCancelled(String downloadUrl, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED_MATCHER);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, downloadUrl);
        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastError(String downloadUrl, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_MATCHER);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, downloadUrl);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    // OVERRIDES ------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast, and every broadcast method uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a running transfer at its next progress callback.
        this.cancelled = true;
        if (this.downloadListener != null) {
            this.downloadListener.stopped = true;
        }

        super.onDestroy();
    }

    /*
     * This is what runs on a separate thread when the service has started
     * up and received the intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL has done its work in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        cancelled = false;
        // Kept in fields so onStartCommand can match cancel requests against the running download.
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // A download that was cancelled while it waited in the queue does not run.
        Long cancelTime = this.fromUri != null ? cancelRequests.remove(this.fromUri) : null;
        if (cancelTime != null && cancelTime >= this.timestamp) {
            broadcastCancelled(this.fromUri, intent);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptedMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // With no overwrite extra, an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // The error broadcast may carry a null uri.
        if (this.fromUri == null || toPath == null) {
            // if either fromUri or toPath are null, bail out
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(this.fromUri, toPath, acceptHeader, unacceptedMimeTypes, overwrite, intent);

        // the download may have been cancelled while it was running,
        // so check for that explicitly and broadcast it here
        if (cancelled) {
            // A cancel wins over success, so a finished file is not reported as downloaded.
            broadcastCancelled(this.fromUri, intent);
            return;
        }

        // A null file means the error was already broadcast.
        if (downloadedFile != null) {
            // broadcast that we've finished downloading the file
            broadcastDownloaded(this.fromUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Checks the {@link Intent} for
     * {@link FileDownloader#ACTION_CANCEL} and
     * also whether its {@link FileDownloader#EXTRA_FROM_URI} matches the download in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here on the main thread because queued intents only reach
            // onHandleIntent after the current download ends.
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Use the timestamp for the incoming cancel request to ensure the cancel is meant
                // for this instance. A timestamp of 0 is always valid for cancelling.
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Examples: a cancel stamped 100 against a running download stamped 200 is
                // rejected. 100 against 100 is accepted, and a cancel stamped 0 is always
                // accepted.
                boolean valid = timestamp == 0 ||   // timestamp==0 is always valid for canceling
                        this.timestamp == 0 ||      // no pending timestamp - any value is valid
                        timestamp >= this.timestamp;// incoming Intent timestamp must not be lower
                // && binds tighter than ||. A null uri cancels unconditionally and ignores the
                // timestamp, an empty uri never cancels, and any other uri must equal the running
                // one and be valid.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && valid) {
                    cancelled = true;
                    if (this.downloadListener != null) {
                        this.downloadListener.stopped = true;
                    }
                } else if (fromUri.length() > 0) {
                    // Not running: remembered for the queued download of this uri.
                    cancelRequests.put(fromUri, timestamp);
                }
            }
        }
        // The super call is what queues the intent for onHandleIntent, so without it no download
        // starts.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The listener for the running download which broadcasts its progress.
     */
    private final class ProgressListener implements HttpDownloader.Listener {

        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean stopped;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // report progress every 5% of the total size, but at least every 2 MB
        @Override
        public final int getProgressInterval() {
            // Examples: 100 MB total gives 5 MB. 10 MB gives 0.5 MB, raised to 2 MiB, and an
            // unknown length of 0 also gives 2 MiB. Above about 43 GB the int cast saturates at
            // Integer.MAX_VALUE.
            return Math.max((int) (this.totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long currentBytes) {
            // No progress broadcast goes out once stopped, and the stop flag is handed back to the
            // downloader.
            if (!this.stopped) {
                FileDownloader.this.broadcastProgress(this.fromUri, currentBytes, this.totalBytes, this.originalIntent);
            }
            return this.stopped;
        }

        @Override
        public final void onContentLength(long totalBytes) {
            // Until this is called, totalBytes is 0, and so is the total in progress broadcasts.
            this.totalBytes = totalBytes;
        }
    }

    // BROADCAST MESSAGES ---------------------------------------------------------------------------------------------

    private static final String BROADCAST_PRE_MATCHER = "com.NorriRix.healty.chudev." + FileDownloader.class.getSimpleName() + ".broadcast.";

    /**
     * This action is broadcast if an error occurred during download.
     */
    public static final String BROADCAST_ERROR_MATCHER = BROADCAST_PRE_MATCHER + "ERROR";
    /**
     * Action names contain the class's simple name, so renaming the class changes every broadcast
     * action.
     */
    private static final String BROADCAST_DOWNLOADING_MATCHER = BROADCAST_PRE_MATCHER + "DOWNLOADING";
    private static final String BROADCAST_CANCELLED_MATCHER = BROADCAST_PRE_MATCHER + "CANCELLED";

    private static final String EXTRA_ERROR_MESSAGE = "com.NorriRix.healty.chudev.extra.ERROR_MESSAGE";
    private static final String EXTRA_TO_PATH = "com.NorriRix.healty.chudev.extra.TO_PATH";

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING_MATCHER);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }
    // EXTRAS ---------------------------------------------------------------------------------------------------------
    private static final String EXTRA_ACCEPT_HEADER = "com.NorriRix.healty.chudev.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.NorriRix.healty.chudev.extra.UNACCEPTABLE_MIME_TYPES";

    private static final String EXTRA_OVERWRITE = "com.NorriRix.healty.chudev.extra.OVERWRITE";
    private static final String EXTRA_FROM_URI = "com.NorriRix.healty.chudev.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.NorriRix.healty.chudev.extra.TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = "com.NorriRix.healty.chudev.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.NorriRix.healty.chudev.extra.TOTAL_BYTES";

    /**
     * This action is broadcast if this service has finished downloading a file.
     */
    public static final String BROADCAST_DOWNLOADED_MATCHER = BROADCAST_PRE_MATCHER + "DOWNLOADED";
    /**
     * This action is broadcast if download progress has changed.
     */
    public static final String BROADCAST_PROGRESS_MATCHER = BROADCAST_PRE_MATCHER + "PROGRESS";

    // ACTIONS --------------------------------------------------------------------------------------------------------

    /**
     * This {@link Intent#getAction() action} is used to cancel the current download.
     */
    public static final String ACTION_CANCEL = "com.NorriRix.healty.chudev.FileDownloader.action.CANCEL";

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED_MATCHER);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * totalBytes is 0 when the content length is not yet known.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS_MATCHER);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        broadcastManager.sendBroadcast(intent);
    }
}
