package com.torvalin.laguilir7offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time. It writes TO_PATH + ".part" and
 * renames it when complete, and broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR,
 * each with all extras of the download intent. A CANCEL intent (FROM_URI, TIMESTAMP) stops the
 * download of that uri, running or queued, that is not newer than the cancel.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.torvalin.laguilir7offline.FileDownloader.action.CANCEL";
    /**
     * The read buffer size: 16384 bytes.
     */
    private static final int BUFFER_SIZE = 16 * 1024;
    private static final long PROGRESS_INTERVAL_MS = 200;
    /**
     * Both timeouts are in milliseconds: 15 s to connect, 30 s for each read.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * The latest cancel time of each uri. onStartCommand writes it on the main thread; the worker
     * thread reads it before and while it downloads.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, on the main thread, because a queued CANCEL would only reach
        // onHandleIntent after the download it is meant to stop. It is still passed on so the
        // service stops once its queue is empty; onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.torvalin.laguilir7offline.extra.FROM_URI");
            // A cancel without TIMESTAMP takes the current time, so it stops every download of the
            // uri asked for until now.
            long timestamp = intent.getLongExtra("com.torvalin.laguilir7offline.extra.TIMESTAMP", System.currentTimeMillis());
            if (uri != null && uri.length() > 0) {
                Long previous = cancelTimes.get(uri);
                // Only the latest cancel time is kept; an older cancel that arrives late does not
                // lower it.
                if (previous == null || previous < timestamp)
                    cancelTimes.put(uri, timestamp);
            }
        }
        // The base class queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only the download intent has no action.
        if (intent == null || intent.getAction() != null)
            return;

        String fromUri = intent.getStringExtra("com.torvalin.laguilir7offline.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.torvalin.laguilir7offline.extra.TO_PATH");
        // With no TIMESTAMP the download counts as asked at 0, so any recorded cancel of its uri
        // stops it.
        long timestamp = intent.getLongExtra("com.torvalin.laguilir7offline.extra.TIMESTAMP", 0);

        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            // The error broadcast still carries the request's extras, so receivers know which
            // download failed.
            broadcastError(intent, "Nothing to download");
            return;
        }

        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, "com.torvalin.laguilir7offline.FileDownloader.broadcast.CANCELLED");
            return;
        }

        // A file at TO_PATH is always complete (downloads are renamed into place), so without
        // OVERWRITE it is taken as downloaded.
        boolean overwrite = intent.getBooleanExtra("com.torvalin.laguilir7offline.extra.OVERWRITE", false);
        if (!overwrite && new File(toPath).exists()) {
            broadcast(intent, "com.torvalin.laguilir7offline.FileDownloader.broadcast.DOWNLOADED");
            return;
        }

        broadcast(intent, "com.torvalin.laguilir7offline.FileDownloader.broadcast.DOWNLOADING");
        download(intent, fromUri, toPath, timestamp);
    }

    /** True when a CANCEL of the uri came at or after the download was asked for. */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // Example: a cancel at 1000 stops downloads asked at 900 or 1000, not one asked at 1100.
        return cancelTime != null && timestamp <= cancelTime;
    }

    private void download(Intent intent, String fromUri, String toPath, long timestamp) {
        String acceptHeader = intent.getStringExtra("com.torvalin.laguilir7offline.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.torvalin.laguilir7offline.extra.UNACCEPTABLE_MIME_TYPES");

        File target = new File(toPath);
        // Example: TO_PATH "/x/a.mp3" is written as "/x/a.mp3.part" until complete.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        String error = null;
        boolean cancelled = false;

        try {
            // A uri that is not http(s) gives another connection type, and the cast fails with
            // ClassCastException, caught below.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (acceptHeader != null && acceptHeader.length() > 0)
                connection.setRequestProperty("Accept", acceptHeader);
            // Sends the request; a network failure throws IOException here.
            int code = connection.getResponseCode();
            String mimeType = getMimeType(connection.getContentType());

            if (code < 200 || code >= 300) {
                error = "Download failed: HTTP " + code;
            } else if (unacceptable != null && unacceptable.contains(mimeType)) {
                error = "Download failed: the server sent " + mimeType + " instead of the file";
            } else {
                // getContentLength is -1 when the server gives no length; 0 then stands for
                // unknown.
                long totalBytes = Math.max(0, connection.getContentLength());
                File dir = target.getParentFile();
                if (dir != null)
                    dir.mkdirs();

                long progressBytes = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    long lastProgressTime = SystemClock.elapsedRealtime();
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // Checked after each read, so a cancel takes effect after at most one more
                        // read returns.
                        if (isCancelled(fromUri, timestamp)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, n);
                        progressBytes += n;
                        long now = SystemClock.elapsedRealtime();
                        // Throttles PROGRESS to at most one broadcast per 200 ms.
                        if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                            lastProgressTime = now;
                            broadcastProgress(intent, progressBytes, totalBytes);
                        }
                    }
                }
                if (!cancelled) {
                    // The last progress, with the size known at last when the server gave none.
                    broadcastProgress(intent, progressBytes, totalBytes > 0 ? totalBytes : progressBytes);
                    // Removes a file already at the target (the OVERWRITE case) before the part
                    // file is renamed onto it.
                    target.delete();
                    if (!part.renameTo(target))
                        error = "Unable to write " + toPath;
                }
            }
        } catch (IOException | ClassCastException e) {
            // A failure after a cancel was recorded is reported as CANCELLED, not as an error.
            if (isCancelled(fromUri, timestamp)) {
                cancelled = true;
            } else {
                error = "Download failed: " + e;
            }
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        if (cancelled || error != null) {
            // The part file is removed on any failure or cancel, so nothing incomplete stays
            // behind.
            part.delete();
            if (cancelled)
                broadcast(intent, "com.torvalin.laguilir7offline.FileDownloader.broadcast.CANCELLED");
            else
                broadcastError(intent, error);
        } else {
            broadcast(intent, "com.torvalin.laguilir7offline.FileDownloader.broadcast.DOWNLOADED");
        }
    }

    /** The Content-Type without its parameters, lower case; "" when absent. */
    private static String getMimeType(String contentType) {
        if (contentType == null)
            return "";
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0)
            contentType = contentType.substring(0, semicolon);
        // Example: "Audio/MPEG; charset=x" gives "audio/mpeg". Locale.US keeps lower-casing
        // independent of the device language.
        return contentType.trim().toLowerCase(Locale.US);
    }

    private Intent newBroadcast(Intent downloadIntent, String action) {
        Intent broadcast = new Intent(action);
        // A receiver's intent filter must list CATEGORY_DEFAULT for these broadcasts to match it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = downloadIntent.getExtras();
        // Copies every extra of the request (FROM_URI, TO_PATH and the rest) so receivers can tell
        // the downloads apart.
        if (extras != null)
            broadcast.putExtras(extras);
        return broadcast;
    }

    private void broadcast(Intent downloadIntent, String action) {
        broadcaster.sendBroadcast(newBroadcast(downloadIntent, action));
    }

    private void broadcastProgress(Intent downloadIntent, long progressBytes, long totalBytes) {
        Intent broadcast = newBroadcast(downloadIntent, "com.torvalin.laguilir7offline.FileDownloader.broadcast.PROGRESS");
        broadcast.putExtra("com.torvalin.laguilir7offline.extra.PROGRESS_BYTES", progressBytes);
        broadcast.putExtra("com.torvalin.laguilir7offline.extra.TOTAL_BYTES", totalBytes);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastError(Intent downloadIntent, String message) {
        Intent broadcast = newBroadcast(downloadIntent, "com.torvalin.laguilir7offline.FileDownloader.broadcast.ERROR");
        broadcast.putExtra("com.torvalin.laguilir7offline.extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(broadcast);
    }
}
