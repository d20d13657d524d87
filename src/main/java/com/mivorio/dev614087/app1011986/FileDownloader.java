/*
 * Downloads one URL at a time on the IntentService worker thread and reports each stage through
 * local broadcasts that carry the request's own extras. onHandleIntent reads the request, and
 * downloadFile resolves the target file, holds a Wi-Fi lock and hands a DownloadCallback to
 * DownloadHelper. The callback then sends the progress broadcasts. Cancel intents are checked in
 * onStartCommand on the main thread as they arrive, so they can stop the running download instead
 * of waiting in the queue behind it. Cancellation travels through the volatile cancelled flags
 * shared by the service and the current callback, and onProgress returns that flag to the helper.
 */
package com.mivorio.dev614087.app1011986;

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
     * URI and timestamp of the download being handled. The worker thread writes them and
     * onStartCommand reads them on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    LocalBroadcastManager localBroadcastManager;
    /**
     * Set by a matching cancel or by onDestroy, and cleared at the start of each handled request.
     * onHandleIntent checks it after downloadFile returns to decide whether to send the cancelled
     * broadcast.
     */
    private volatile boolean cancelled;
    /**
     * Callback of the latest download, kept so a cancel can reach the code that is copying bytes.
     */
    volatile DownloadCallback callback;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destroying the service during a download marks it cancelled, so the callback's
        // onProgress starts returning true.
        cancelled = true;
        if(callback != null){
            callback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the intent joins the worker queue, so a
        // cancel takes effect while a download is still running.
        if(intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel sent for an earlier request of the same URI is ignored. With a running
                // timestamp of 2000 and a cancel timestamp of 1500, timeMatch becomes false. A
                // zero on either side skips this check.
                boolean timeMatch = true;
                if(cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp)
                    timeMatch = false;

                // A cancel without a URI stops whatever is running; otherwise its URI must equal
                // the one being handled.
                if(cancelUri == null ||
                        (cancelUri.length() > 0 && cancelUri.equals(fromUri) && timeMatch)){
                    cancelled = true;
                    if(callback != null){
                        callback.cancelled = true;
                    }
                }
            }
        }

        // Cancel intents are still queued by super, and onHandleIntent returns at once for them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) return;  // handled in onStartCommand
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // Reset per request, so a cancel that matched the previous request does not carry over to
        // this one.
        cancelled = false;
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so an existing file is downloaded again unless the caller
        // passes false.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel is reported here, once, when the download has stopped; checked before success,
        // because a cancelled download still returns the target file.
        if(cancelled){
            broadcastCancelled(fromUri, intent);
            return;
        }
        if(toFile != null) {
            broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);  // Notify the caller
        }
    }

    private File downloadFile(String url, String toFilePath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originatingIntent) {
        if(url == null || toFilePath == null) return null;

        File toFile = new File(toFilePath);
        // When the target is a directory, the file name is guessed from the URL and the file is
        // placed inside that directory.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(url, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }
        // With overwrite off, an existing file counts as done. No downloading broadcast is sent,
        // and onHandleIntent reports the file as downloaded.
        if (!overwrite && toFile.exists()) {
            // Don't download the file again
            return toFile;
        }
        String pathToUse = toFile.getAbsolutePath();

        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if(wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock. If a
                // device refuses the lock, the download still goes ahead.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e){
                    e.printStackTrace();
                    // just continue without it
                }
            }

            // Sent before the transfer starts, carrying the resolved absolute path rather than the
            // path requested, which matters when the request named a directory.
            broadcastDownloading(url, pathToUse, originatingIntent);  // Notify the caller
            // A fresh callback per download, given a copy of the request intent. Storing it in the
            // field lets onStartCommand and onDestroy flag it.
            callback = new DownloadCallback(url, new Intent(originatingIntent));
            DownloadHelper.download(url, toFile, acceptHeader, unacceptableMimeTypes, callback);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(url, e.getMessage(), originatingIntent);
        } finally {
            // Always release the lock if we had it.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Each broadcast starts from a copy of the request's extras so receivers can match it to their
     * request, then writes its own keys over them. LocalBroadcastManager delivers it only within
     * this process.
     */
    private void broadcastProgress(String url, long bytesCopied, long totalBytes, Intent origIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(origIntent != null) {
            intent.putExtras(origIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_PROGRESS_BYTES, bytesCopied);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String url, String message, Intent origIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(origIntent != null) {
            intent.putExtras(origIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent origIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(origIntent != null) {
            intent.putExtras(origIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent origIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(origIntent != null) {
            intent.putExtras(origIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastCancelled(String fromUri, Intent origIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(origIntent != null) {
            intent.putExtras(origIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Connects DownloadHelper to the service: it sizes chunks from the total, turns progress into
     * broadcasts and reports cancellation back.
     */
    final class DownloadCallback implements DownloadHelper.Callback{
        private long totalBytes;
        private String fromUri;
        private Intent sourceIntent;
        volatile boolean cancelled;
        DownloadCallback(String fromUri, Intent sourceIntent){
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }
        @Override
        public final int getChunkSize() {
            // Five percent of the total, with a floor of 2 MiB. A 100 MiB file (104857600 bytes)
            // gives 5242880-byte chunks. A 10 MiB file gives 524288, so 2097152 is used instead.
            // Before setTotalBytes runs the total is 0, so 2 MiB is used.
            return Math.max((int)(totalBytes * 0.05D), 2097152);  // Minimum 2MiB chunks
        }

        @Override
        public final boolean onProgress(long bytesCopied) {
            // Once cancelled, no more progress is broadcast, and the true result tells
            // DownloadHelper the download was cancelled.
            if(!cancelled) {
                broadcastProgress(fromUri, bytesCopied, totalBytes, sourceIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
    /**
     * Action of the intent that asks for a cancel. It may carry EXTRA_FROM_URI and EXTRA_TIMESTAMP
     * to choose which download to stop.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev614087.app1011986.FileDownloader.action.CANCEL";

    /**
     * Extra keys shared by requests and broadcasts. TIMESTAMP, PROGRESS_BYTES and TOTAL_BYTES are
     * longs, OVERWRITE is a boolean, and UNACCEPTABLE_MIME_TYPES is a string list.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev614087.app1011986.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev614087.app1011986.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev614087.app1011986.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev614087.app1011986.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev614087.app1011986.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev614087.app1011986.extra.PROGRESS_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev614087.app1011986.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev614087.app1011986.extra.TIMESTAMP";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev614087.app1011986.extra.TOTAL_BYTES";

    /**
     * Actions of the local broadcasts. A download that starts sends DOWNLOADING first, then
     * PROGRESS updates, and finishes with DOWNLOADED, ERROR or CANCELLED.
     */
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev614087.app1011986.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "com.mivorio.dev614087.app1011986.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev614087.app1011986.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev614087.app1011986.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev614087.app1011986.FileDownloader.broadcast.CANCELLED";
}
