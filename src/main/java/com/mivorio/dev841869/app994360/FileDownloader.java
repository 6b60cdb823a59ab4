package com.mivorio.dev841869.app994360;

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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    // -- actions -------------
    public static final String ACTION_CANCEL = "com.mivorio.dev841869.app994360.FileDownloader.action.CANCEL";

    // -- extra keys ------------
    public static final String EXTRA_FROM_URI = "com.mivorio.dev841869.app994360.extra.FROM_URI";
    public static final String EXTRA_TO_PATH  = "com.mivorio.dev841869.app994360.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev841869.app994360.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev841869.app994360.extra.TOTAL_BYTES";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev841869.app994360.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev841869.app994360.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev841869.app994360.extra.ERROR_MESSAGE";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev841869.app994360.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev841869.app994360.extra.TIMESTAMP";

    // -- broadcast keys --------
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev841869.app994360.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED  = "com.mivorio.dev841869.app994360.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS    = "com.mivorio.dev841869.app994360.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED   = "com.mivorio.dev841869.app994360.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR       = "com.mivorio.dev841869.app994360.FileDownloader.broadcast.ERROR";

    /**
     * Written from onStartCommand and onDestroy on the main thread and read by onHandleIntent on
     * the worker thread, hence volatile.
     */
    private volatile boolean cancelled = false;
    /** Set once a cancel request has sent the cancelled broadcast, so the worker doesn't repeat it. */
    private volatile boolean cancelReported = false;
    private volatile String fromUri;
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download on destroy, as an explicit cancel does.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                switch (action) {

                    case ACTION_CANCEL: {
                        final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                        final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                        // A zero timestamp on either side always matches; otherwise a cancel older
                        // than the running task is ignored, e.g. task 500 and cancel 400 cancels
                        // nothing.
                        final boolean okTimestamp = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                        // A null uri cancels whatever is running; an empty uri never matches; any
                        // other uri must equal the one being downloaded.
                        if ((uri == null) || ((uri.length() > 0) && uri.equals(fromUri) && okTimestamp)) {
                            cancelled = true;
                            if (progressListener != null) progressListener.cancelled = true;
                            sendCancelledBroadcast(fromUri, intent);
                            cancelReported = true;
                            stopSelf();
                        }

                        break;
                    }
                }
            }
        }

        // Cancel requests are passed on too, so they are queued for onHandleIntent like any other
        // intent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // retrieve the parameters of the service
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Kept so later cancel requests can be matched against this task.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> blacklist = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is allowed unless the caller passes false.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {

            // download the file
            File result = downloadFile(fromUri, toPath, acceptHeader, blacklist, overwrite, intent);

            // Cancellation wins even if a file was produced, so no DOWNLOADED broadcast follows a
            // cancel. A cancel request has reported it already; a destroy has not.
            if (cancelled) {
                if (!cancelReported) sendCancelledBroadcast(fromUri, intent);
            } else if (result != null) {
                // note that result may be same file as toPath
                String resultPath = result.getAbsolutePath();

                // broadcast that download is finished
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_DOWNLOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // include the extras of the original intent
                if (intent != null) {
                    // The original extras go in first so that FROM_URI and TO_PATH below replace
                    // them; TO_PATH then holds the resolved file path.
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                broadcast.putExtra(EXTRA_TO_PATH, resultPath);
                broadcastManager.sendBroadcast(broadcast);
            }

        } else {
            // Reached when the source uri or the destination path is missing.
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Downloads the uri to the given path.
     *
     * @param fromUri The source uri.
     * @param toPath The destination file or directory.
     * @return The resulting file if it has been downloaded successfully, or the existing file if
     *         overwriting is not allowed.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent initiatingIntent) {
        File resultFile = null;
        if (fromUri != null && toPath != null) {
            File dstFile = new File(toPath);

            // "try" to find the file name in the passed path. if unsuccessful, throw an exception
            if (dstFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    dstFile = new File(dstFile, filename);
                } else {
                    // unable to determine the file name. throw an exception
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // An existing file is returned without a DOWNLOADING broadcast, and the caller still
            // reports it as DOWNLOADED.
            if (!overwrite && dstFile.exists()) {
                // file already exists. we cannot download it, because overwriting is not allowed
                resultFile = dstFile;
            } else {
                // keep the wifi connection awake while downloading
                WifiManager.WifiLock wifiLock = ((WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

                // Only IOException becomes an error broadcast; other exceptions leave this method,
                // and the finally block still releases the lock.
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so a single release frees it; the finally block
                        // releases only when isHeld is true.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException ex2) {
                            // The download goes on without the lock if acquiring is not supported.
                            ex2.printStackTrace();
                        }
                    }

                    final String dstPath = dstFile.getAbsolutePath();

                    // tell everybody we're downloading
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // include the extras of the original intent
                    if (initiatingIntent != null) {
                        broadcast.putExtras(initiatingIntent.getExtras());
                    }
                    broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcast.putExtra(EXTRA_TO_PATH, dstPath);
                    broadcastManager.sendBroadcast(broadcast);

                    // use the downloader to fetch the resource
                    this.progressListener = new DownloadProgressListener(fromUri, new Intent(initiatingIntent));
                    HttpDownloader.download(fromUri, dstFile, acceptHeader, unacceptableMimeTypes, progressListener);

                    // if we get here, the file has been downloaded correctly
                    resultFile = dstFile;

                } catch (IOException e) {
                    e.printStackTrace();
                    sendErrorBroadcast(fromUri, e.getMessage(), initiatingIntent);
                } finally {

                    // always release the wifi lock to avoid a resource leak
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }

        return resultFile;
    }

    /**
     * Sends a broadcast signaling that the download was cancelled.
     *
     * @param fromUri The source uri.
     * @param intent The intent connected to the task.
     */
    private void sendCancelledBroadcast(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // include the extras of the original intent
        if (intent != null && intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends a broadcast signaling that an error occurred during the download.
     *
     * @param fromUri The source uri.
     * @param errorMessage The error message to pass in the extra.
     * @param intent The intent connected to the task.
     */
    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // include the extras of the original intent
        if (intent != null && intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * This listener is responsible for sending updates for the download progress.
     */
    private final class DownloadProgressListener implements HttpDownloader.ProgressListener {

        private String fromUri;
        private long totalBytes;
        private Intent intent;
        /**
         * Set from the service on cancel or destroy rather than by the listener itself, hence
         * volatile.
         */
        volatile boolean cancelled;


        /**
         * Creates a new DownloadProgressListener.
         *
         * @param fromUri The source uri.
         * @param intent The intent whose extras are included in the progress broadcasts.
         */
        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }


        @Override
        public final int getProgressInterval() {
            // return five percent of the total file size for the callback event frequency.
            // the minimum frequency should be 2 MB though, to avoid updates too frequent
            // for all file sizes
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(final long bytesDownloaded) {

            // send notification about the current progress
            if (!cancelled) {
                sendProgressBroadcast(fromUri, bytesDownloaded, totalBytes, intent);
            }

            // Returning the flag lets the downloader learn of a cancel at the next progress
            // callback; no progress is broadcast once cancelled.
            return cancelled;
        }

        private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent intent) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PROGRESS);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // include the extras of the original intent
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(broadcast);
        }
    }
}
