/*
 * Tests the cache service from start to finish against a local HTTP server on a free port. Paths
 * ending in .mp3 return BODY and all other paths return 404. "/slow" paths pause after 20,000
 * bytes until slowRelease is counted down, which gives a download that stays under way. A local
 * broadcast receiver records every cache broadcast in the order received. startCache creates the
 * service once and then only delivers further start commands to it. waitFor repeatedly starts
 * queued services and idles the main looper until a condition holds or 10 s pass, since downloads
 * run on other threads. tearDown releases the paused response, destroys every controller and stops
 * the server.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The common prefix of the service's action, broadcast and extra names; the tests build those
     * names by appending to it.
     */
    private static final String P = "com.ixratec.muhammadtahaaljunayd.";
    /**
     * Every .mp3 path returns this body. Because it is static it is filled again in setUp, and the
     * saved file is compared against it byte for byte.
     */
    private static final byte[] BODY = new byte[200_000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds a /slow response after its first 20,000 bytes until a test or tearDown counts it down;
     * the handler stops waiting after 10 s.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Filled on the main thread as the looper delivers local broadcasts, in the order they were
     * sent, so tests can compare positions in the list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every controller created in a test, destroyed in tearDown.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
    };
    private HttpServer server;
    private String base;
    /**
     * Created at most once, as a real running service would be, so a later cancel intent reaches
     * the same FileDownloader that started the download.
     */
    private ServiceController<FileDownloader> downloader;
    /**
     * Null until the first startCache call; a test sets it back to null so that a new instance is
     * created.
     */
    private ServiceController<AudioCacheService> cache;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(BODY, (byte) 7);
        // Port 0 requests any free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached thread pool keeps a paused /slow response from blocking other requests to the
        // same server.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            if (!path.endsWith(".mp3")) {
                // -1 means the response has no body; the cache receives a 404.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The length is sent up front, so the client knows the total size even while a /slow
            // response is paused.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    out.write(BODY, 0, 20_000);
                    out.flush();
                    // The result of await is ignored: after 10 s the rest of the body is written
                    // anyway.
                    slowRelease.await(10, TimeUnit.SECONDS);
                    out.write(BODY, 20_000, BODY.length - 20_000);
                } else {
                    out.write(BODY);
                }
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        final IntentFilter filter = new IntentFilter();
        // broadcast() matches by the part after the last dot, so each of these short names must
        // differ from the others.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED", "ALREADY_IN_CACHE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // The cancel broadcast comes from FileDownloader under its own action, so it is added to
        // the filter separately.
        filter.addAction(FileDownloader.CancelledAction);
        // An intent that carries a category matches only a filter that lists that category, so
        // DEFAULT has to be listed for intents sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Releasing first lets a paused /slow handler thread finish before the server stops.
        slowRelease.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<?> controller : services) { controller.destroy(); }
        // Idling runs the work that the destroy calls posted to the main looper before the next
        // test begins.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop(0);
    }

    /** Starts the cache service as a screen does, with an action and its extras. */
    private AudioCacheService startCache(String action, String key, String value) {
        // Actions are built as P + "AudioCache.action." + name and extras as P + "extra." + key.
        final Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        if (key != null) { intent.putExtra(P + "extra." + key, value); }
        // The service is created only once; later calls just deliver another start command to the
        // same instance, as the system does for a running service.
        if (cache == null) {
            cache = Robolectric.buildService(AudioCacheService.class, intent).create();
            services.add(cache);
        }
        // Each start command uses no flags and startId 1.
        cache.withIntent(intent).startCommand(0, 1);
        // Returned through the binder, so tests call the same object a bound screen would reach.
        return bound(cache.get());
    }

    /** The service as a bound screen reaches it. */
    @SuppressWarnings("unchecked")
    private static AudioCacheService bound(AudioCacheService service) {
        // The unchecked cast assumes onBind returns a ServiceBinder whose serviceReference points
        // to the service.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).serviceReference.get();
    }

    /** Plays the system's part: starts each service that was asked for, the downloader once. */
    private void runStartedServices() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            final String name = next.getComponent().getClassName();
            // One FileDownloader instance receives every intent, so a cancel reaches the download
            // it is meant to stop.
            if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class, next).create();
                    services.add(downloader);
                }
                downloader.withIntent(next).startCommand(0, 1);
            } else if (!name.equals(AudioCacheService.class.getName())) {
                final ServiceController<?> controller = buildService(name, next);
                services.add(controller);
                controller.create().startCommand(0, 1);
            }
        }
    }

    /**
     * A class that cannot be found becomes an AssertionError, so the test fails instead of
     * silently dropping the intent.
     */
    private static ServiceController<?> buildService(String name, Intent intent) {
        try {
            return Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls every 10 ms: it starts queued services, runs main-looper work and then checks done.
     * After 10 s of wall time it fails with "timed out".
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10_000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) { return; }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Returns the first recorded intent whose action ends with "." + action, or null if none does.
     * Earlier intents take precedence, so tests clear the list before looking for a second
     * broadcast of the same kind.
     */
    private Intent broadcast(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("." + action)) { return intent; }
        }
        return null;
    }

    private Intent awaitBroadcast(String action) throws InterruptedException {
        waitFor(() -> broadcast(action) != null);
        return broadcast(action);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns once any DOWNLOADED broadcast has been recorded; the lookup does not check which URL
     * it was for.
     */
    private AudioCacheService download(String url) throws InterruptedException {
        final AudioCacheService service = startCache("DOWNLOAD", "FROM_URI", url);
        awaitBroadcast("DOWNLOADED");
        return service;
    }

    @Test
    public void downloadSavesTheFileWithProgressAndBroadcasts() throws Exception {
        final String url = base + "episode.mp3";
        final List<int[]> progress = new ArrayList<>();
        // Reads the foreground notification's progress at each FileDownloader progress broadcast,
        // so the last recorded pair shows the bar at the end of the download.
        final BroadcastReceiver progressWatcher = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final Notification shown = shadowOf(notifications()).getNotification(R.id.audio_download_notification);
                progress.add(new int[] {shown.extras.getInt(Notification.EXTRA_PROGRESS), shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX)});
            }
        };
        // START creates the service and its cache before the progress receiver is registered and
        // the download begins.
        startCache("START", null, null);
        final IntentFilter progressFilter = new IntentFilter(FileDownloader.ProgressAction);
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(progressWatcher, progressFilter);

        final AudioCacheService service = download(url);

        final Intent downloading = broadcast("DOWNLOADING");
        // DOWNLOADING has to be recorded before DOWNLOADED.
        assertTrue(broadcasts.indexOf(downloading) < broadcasts.indexOf(broadcast("DOWNLOADED")));
        final Intent downloaded = broadcast("DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(P + "extra.FROM_URI"));
        final String path = downloaded.getStringExtra(P + "extra.TO_PATH");
        assertEquals(path, downloading.getStringExtra(P + "extra.TO_PATH"));
        // The file is saved directly in the service's cache directory, and the path is the same in
        // both broadcasts.
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(BODY, java.nio.file.Files.readAllBytes(new File(path).toPath()));

        assertTrue(service.isDownloaded(url));
        assertEquals(path, service.getFilePath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(url));

        assertFalse(progress.isEmpty());
        // Both the progress and its maximum equal BODY.length (200,000), so the bar ends full and
        // is counted in bytes.
        assertArrayEquals(new int[] {BODY.length, BODY.length}, progress.get(progress.size() - 1));
        // The service moved to the foreground with the download notification.
        assertEquals(R.id.audio_download_notification, shadowOf(cache.get()).getLastForegroundNotificationId());
        // the last download done, the notification goes
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progressWatcher);
    }

    @Test
    public void downloadOfAMissingAddressBroadcastsError() throws Exception {
        // The path does not end in .mp3, so the server answers 404.
        final String url = base + "missing.html";
        final AudioCacheService service = startCache("DOWNLOAD", "FROM_URI", url);

        final Intent error = awaitBroadcast("ERROR");
        assertEquals(url, error.getStringExtra(P + "extra.FILE"));
        // The error message contains the HTTP status code.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(url));
        assertFalse(service.isDownloaded(url));
        // No partial or empty file is left in the cache directory.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cancelDownloadStopsOneUnderWay() throws Exception {
        // slow.mp3 pauses after 20,000 bytes, so the download is still DOWNLOADING when it is
        // cancelled.
        final String url = base + "slow.mp3";
        final AudioCacheService service = startCache("DOWNLOAD", "FROM_URI", url);
        awaitBroadcast("DOWNLOADING");
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getStatus(url));

        // cancelDownload queues a FileDownloader intent, which runStartedServices delivers to the
        // same downloader; only after that is the paused response released.
        service.cancelDownload(url);
        runStartedServices();
        slowRelease.countDown();

        final Intent cancelled = awaitBroadcast("CANCELLED");
        assertEquals(url, cancelled.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(url));
        assertNull(broadcast("DOWNLOADED"));
        assertFalse(service.isDownloaded(url));
        // The partly written file is removed as well.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        final String url = base + "to-delete.mp3";
        final AudioCacheService service = download(url);
        final File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        // DELETE goes through a start command just as DOWNLOAD does, with FROM_URI selecting the
        // entry.
        startCache("DELETE", "FROM_URI", url);

        final Intent deleted = awaitBroadcast("DELETED");
        assertEquals(url, deleted.getStringExtra(P + "extra.FROM_URI"));
        // TO_PATH in DELETED names the file that was removed.
        assertEquals(file.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void aFileAlreadyInTheCacheIsNotFetchedAgainAndLeavesNoNotification() throws Exception {
        final String url = base + "again.mp3";
        download(url);
        // Cleared so the lookups below see only broadcasts from the second request.
        broadcasts.clear();

        startCache("DOWNLOAD", "FROM_URI", url);
        // No service start was queued: the cache answers from its own entries without starting
        // FileDownloader.
        assertNull(shadowOf(app).peekNextStartedService());
        final Intent already = awaitBroadcast("ALREADY_IN_CACHE");

        assertEquals(url, already.getStringExtra(P + "extra.FROM_URI"));
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void saveThenLoadInANewServiceBringsTheEntriesBack() throws Exception {
        final String name = "save_load_cache.dat";
        final AudioCacheService first = startCache("START", null, null);
        // One entry gets progress 4321 with PAUSED and another gets a flag, so both a status and a
        // flag have to survive the save and load.
        first.setProgressWithStatus("http://host/a.mp3", 4321, CacheItem.CacheState.PAUSED);
        first.setItemFlag("http://host/b.mp3", true);
        startCache("SAVE_CACHE", "FILENAME", name);
        assertEquals(name, awaitBroadcast("SAVED").getStringExtra(P + "extra.FILENAME"));

        // Destroying the controller and setting cache to null makes the next startCache create a
        // new instance; registerCache(name, null) clears the static registration for the file.
        cache.destroy();
        services.remove(cache);
        cache = null;
        AudioCacheService.registerCache(name, null);   // as in a new process

        final AudioCacheService second = startCache("LOAD_CACHE", "FILENAME", name);
        // LOAD_CACHE registers the file without making it current, so a.mp3 stays absent until
        // switchCache is called.
        waitFor(() -> AudioCacheService.findCache(name) != null);
        assertFalse(second.hasItem("http://host/a.mp3"));
        second.switchCache(name);

        // The switch used the registered entries, so no service start was queued.
        assertNull(shadowOf(app).peekNextStartedService());   // already loaded
        // The progress and status written before the save come back unchanged.
        assertEquals(4321, second.getProgress("http://host/a.mp3"));
        assertEquals(CacheItem.CacheState.PAUSED, second.getStatus("http://host/a.mp3"));
        assertTrue(second.isDownloaded("http://host/b.mp3"));
    }

    @Test
    public void switchCacheMergesOnlyOnTheFirstSwitch() throws Exception {
        final String section = "section_cache.dat";
        // The map is written to the path getFileStreamPath gives for section; readFrom later uses
        // the same second argument, 10.
        final AudioCacheMap onDisk = new AudioCacheMap(10, null);
        onDisk.setStatus("http://host/disk.mp3", CacheItem.CacheState.STOPPED);
        onDisk.writeTo(app.getFileStreamPath(section));

        final AudioCacheService service = startCache("START", null, null);
        // This entry goes into the default cache before any section file has been selected.
        service.setStatus("http://host/default.mp3", CacheItem.CacheState.QUEUED);

        // no file selected yet: the default cache's items are merged into the section's
        service.switchCache(section);
        // switchCache reads the section file and sends LOADED with its name.
        assertEquals(section, awaitBroadcast("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(CacheItem.CacheState.STOPPED, service.getStatus("http://host/disk.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus("http://host/default.mp3"));

        // a later switch saves the section's cache and starts from the other file alone
        service.switchCache("other_cache.dat");
        // Both broadcasts are awaited together because their order is not checked.
        waitFor(() -> broadcast("SAVED") != null && broadcast("ERROR") != null);   // saved; no other file yet
        assertFalse(service.hasItem("http://host/default.mp3"));
        assertFalse(service.hasItem("http://host/disk.mp3"));
        // Reading the file back shows that both merged entries were saved under the section's
        // name.
        final AudioCacheMap saved = AudioCacheMap.readFrom(app.getFileStreamPath(section), 10);
        assertTrue(saved.contains("http://host/default.mp3") && saved.contains("http://host/disk.mp3"));
    }
}
