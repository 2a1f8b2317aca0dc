/*
 * Runs download requests as a started service: onStartCommand records each URI and queues a job on
 * one worker thread, so requests run one after another in arrival order. A CANCEL intent marks a
 * queued URI, and the worker checks that mark before connecting and between reads. Each finished
 * job clears its URI and decrements pendingCount on the main thread; the service stops itself at
 * zero.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URL to a file, one request at a time, and reports each step as a local broadcast
 * that carries the request's extras: DOWNLOADING, PROGRESS (bytes so far and in all), then
 * DOWNLOADED, CANCELLED or ERROR (with a message). The file is written beside its target and
 * renamed when complete. Without OVERWRITE, a target that already exists is reported downloaded.
 */
public class FileDownloader extends Service {

    static final String CancelAction = "com.ixratec.muhammadtahaaljunayd.FileDownloader.action.CANCEL";
    static final String DownloadingAction = "com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.DOWNLOADING";
    static final String ProgressAction = "com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.PROGRESS";
    static final String DownloadedAction = "com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.DOWNLOADED";
    static final String CancelledAction = "com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.CANCELLED";
    static final String ErrorAction = "com.ixratec.muhammadtahaaljunayd.FileDownloader.broadcast.ERROR";

    private static final String UnacceptableMimeTypesExtraKey = "com.ixratec.muhammadtahaaljunayd.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String ProgressBytesExtraKey = "com.ixratec.muhammadtahaaljunayd.extra.PROGRESS_BYTES";
    private static final String TotalBytesExtraKey = "com.ixratec.muhammadtahaaljunayd.extra.TOTAL_BYTES";

    private static final long ProgressIntervalMillis = 500;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** URIs queued or downloading, and those of them asked to stop; guarded by queued. */
    private final Set<String> queued = new HashSet<>();
    /**
     * Entries are added only for URIs in queued and removed together with them, so a cancel for a
     * URI not queued has no effect.
     */
    private final Set<String> cancelled = new HashSet<>();
    /**
     * Jobs submitted but not yet finished; e.g. two requests raise it to 2, and the service stops
     * when the second job's decrement brings it to 0.
     */
    private int pendingCount;   // main thread only
    private LocalBroadcastManager broadcastManager;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String fromUri = intent.getStringExtra(AudioCacheService.FromUriExtraKey);
        if (CancelAction.equals(intent.getAction())) {
            synchronized (queued) {
                if (queued.contains(fromUri)) { cancelled.add(fromUri); }
            }
            // A cancel arriving with no jobs pending stops the service at once, since no job will
            // reach the decrement that would otherwise stop it.
            if (pendingCount <= 0) { stopSelf(); }
            return START_NOT_STICKY;
        }

        // Recorded before the job is queued, so a cancel arriving before the job starts can still
        // find the URI.
        synchronized (queued) { queued.add(fromUri); }
        pendingCount++;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(intent);
                // Both entries go once the job ends, so a later request for the same URI starts
                // uncancelled.
                synchronized (queued) {
                    queued.remove(fromUri);
                    cancelled.remove(fromUri);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (--pendingCount <= 0) { stopSelf(); }
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    private boolean isCancelled(final String fromUri) {
        synchronized (queued) { return cancelled.contains(fromUri); }
    }

    private void broadcast(final String action, final Intent request, final Intent extras) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied in, so receivers can tell which URI a broadcast
        // concerns; extras added next override keys of the same name.
        intent.putExtras(request);
        if (extras != null) { intent.putExtras(extras); }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(final Intent request, final long progressBytes, final long totalBytes) {
        final Intent extras = new Intent();
        extras.putExtra(ProgressBytesExtraKey, progressBytes);
        extras.putExtra(TotalBytesExtraKey, totalBytes);
        broadcast(ProgressAction, request, extras);
    }

    private void download(final Intent request) {
        final String fromUri = request.getStringExtra(AudioCacheService.FromUriExtraKey);
        final File target = new File(request.getStringExtra(AudioCacheService.ToPathExtraKey));
        if (isCancelled(fromUri)) {
            broadcast(CancelledAction, request, null);
            return;
        }
        if (!request.getBooleanExtra(AudioCacheService.OverwriteExtraKey, false) && target.exists()) {
            broadcast(DownloadedAction, request, null);
            return;
        }

        broadcast(DownloadingAction, request, null);
        // Bytes go to the target path plus ".part", so the target changes only on the rename after
        // a complete read.
        final File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // A URL whose connection is not HTTP fails this cast with a RuntimeException, which
            // the catch reports as ERROR like an I/O failure.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = request.getStringExtra(AudioCacheService.AcceptExtraKey);
            if (accept != null) { connection.setRequestProperty("Accept", accept); }
            final int code = connection.getResponseCode();
            // Any status outside 2xx becomes ERROR; e.g. 404 gives a message like
            // "java.io.IOException: HTTP 404 Not Found".
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = request.getStringArrayListExtra(UnacceptableMimeTypesExtraKey);
            // Parameters are cut and the type lowercased, e.g. "Audio/MPEG; charset=x" is looked
            // up as "audio/mpeg", so list entries must be lowercase to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }

            // getContentLength returns -1 when the length is unknown, which becomes 0 here.
            final long totalBytes = Math.max(0, connection.getContentLength());
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always broadcast; after that, progress goes out
            // at most once per 500 ms.
            long lastProgressTime = 0;
            final byte[] buffer = new byte[16 * 1024];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    if (isCancelled(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    final long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= ProgressIntervalMillis) {
                        lastProgressTime = now;
                        broadcastProgress(request, progressBytes, totalBytes);
                    }
                }
            }
            // Reached after both streams are closed, so the partial file can be deleted.
            if (isCancelled(fromUri)) {
                part.delete();
                broadcast(CancelledAction, request, null);
                return;
            }
            // One final progress broadcast with the exact byte count, since throttling may have
            // skipped the last chunks.
            broadcastProgress(request, progressBytes, totalBytes);
            // Removes any old target first so the rename has a free name; if the rename then
            // fails, nothing is left at the target.
            target.delete();
            if (!part.renameTo(target)) { throw new IOException("Unable to write " + target.getPath()); }
            broadcast(DownloadedAction, request, null);
        } catch (IOException | RuntimeException e) {
            // Cleans up the partial file on any failure; the error message is the exception's
            // toString().
            part.delete();
            final Intent extras = new Intent();
            extras.putExtra(AudioCacheService.AudioCacheErrorMessageExtraKey, e.toString());
            broadcast(ErrorAction, request, extras);
        } finally {
            if (connection != null) { connection.disconnect(); }
        }
    }
}
