/*
 * Opens each of the four podcast list screens with their feed arrays rewired to an RSS feed served
 * by a local HTTP server. It checks listing, refresh, opening an episode, and the row menu's
 * download, cancel, delete, share and track info. It also checks an unreadable date and a dead
 * server. The real playback and cache services are created in setUp and bound for their START
 * intents. runStartedServices then delivers every start intent, running each section's playlist
 * manager as a subclass whose resources return the test feed, and waitFor repeats that delivery
 * while moving the looper clock until a condition holds.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The four podcast list screens, each opened as the dashboard opens it, with its feed served by
 * this test and the services' part played as the system plays it.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastListScreensTest {

    /**
     * Prefix of the app's class and action names; the section names below are appended to it.
     */
    static final String APP = "com.ixratec.muhammadtahaaljunayd.";
    /**
     * Each name is a list screen class; adding _PlaylistManager or _Episode gives its manager and
     * episode screen, and adding _activity_title gives its title string.
     */
    static final String[] SECTIONS = {
        "Podcast_1607656096_76286bd778", "Podcast_1607656143_d167d48e28", "Podcast_1607661003_08d3427947", "Podcast15158"
    };
    /**
     * The resource arrays that hold each section's feed address; any of them is answered with the
     * test feed.
     */
    static final int[] FEED_ARRAYS = {
        R.array.Podcast_1607656096_76286bd778_track_files, R.array.Podcast_1607656143_d167d48e28_track_files,
        R.array.Podcast_1607661003_08d3427947_track_files, R.array.Podcast15158_track_files
    };

    /** The address of this test's feed, in place of the one in the section's resources. */
    static String feedAddress;

    /**
     * Wraps the resources so that a request for any feed array returns a one-element array holding
     * feedAddress, read at call time; every other array comes from the real resources.
     */
    static Resources withTestFeed(Resources base) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                for (int feedArray : FEED_ARRAYS) {
                    if (id == feedArray) {
                        return new String[] {feedAddress};
                    }
                }
                return super.getStringArray(id);
            }
        };
    }

    /**
     * One subclass per section, each returning the wrapped resources so the manager fetches this
     * test's feed; runStartedServices runs these in place of the real managers.
     */
    public static class Manager1 extends Podcast_1607656096_76286bd778_PlaylistManager {
        @Override public Resources getResources() { return withTestFeed(super.getResources()); }
    }

    public static class Manager2 extends Podcast_1607656143_d167d48e28_PlaylistManager {
        @Override public Resources getResources() { return withTestFeed(super.getResources()); }
    }

    public static class Manager3 extends Podcast_1607661003_08d3427947_PlaylistManager {
        @Override public Resources getResources() { return withTestFeed(super.getResources()); }
    }

    public static class Manager4 extends Podcast15158_PlaylistManager {
        @Override public Resources getResources() { return withTestFeed(super.getResources()); }
    }

    /**
     * Listed in SECTIONS order; a section's index there picks its manager here.
     */
    static final Class<?>[] MANAGERS = {Manager1.class, Manager2.class, Manager3.class, Manager4.class};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Volatile because tests replace the latch for each section while server threads wait on
     * whichever one is current.
     */
    private volatile CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Counts feed fetches across server threads, so the refresh test can see exactly one new
     * fetch.
     */
    private final AtomicInteger feedRequests = new AtomicInteger();
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * The body served for the feed; tests swap it on the test thread while server threads read it,
     * hence volatile.
     */
    private volatile String feed;
    private HttpServer server;
    private String base;
    private AudioService audio;
    /**
     * Kept as a controller because its start intents go through withIntent and startCommand.
     */
    private ServiceController<AudioCacheService> cache;
    private ServiceController<FileDownloader> downloader;
    private ActivityController<? extends Activity> screen;

    /**
     * One RSS item whose enclosure points at the given audio URI, with a description of About plus
     * the title.
     */
    private static String item(String title, String date, String uri) {
        return "<item><title>" + title + "</title><description>About " + title + "</description><pubDate>" + date
                + "</pubDate><enclosure url=\"" + uri + "\" type=\"audio/mpeg\" length=\"100000\"/></item>";
    }

    /**
     * Wraps the items in a channel titled Talks, which the share text falls back to when a date
     * cannot be read.
     */
    private String feed(String... items) {
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Talks</title>"
                + String.join("", items) + "</channel></rss>";
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        // Serves whatever feed holds at request time, counting each request.
        server.createContext("/feed.xml", exchange -> {
            feedRequests.incrementAndGet();
            byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/audio/", exchange -> {
            byte[] body = new byte[100_000];
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Paths containing slow send 10,000 bytes, then wait on the current latch for at
                // most ten seconds before sending the rest.
                if (exchange.getRequestURI().getPath().contains("slow")) {
                    out.write(body, 0, 10_000);
                    out.flush();
                    slowRelease.await(10, TimeUnit.SECONDS);
                }
                out.write(body, 10_000, body.length - 10_000);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        feedAddress = base + "/feed.xml";
        // The default feed has three episodes; only the third uses the slow path.
        feed = feed(item("First", "Mon, 07 Dec 2020 10:00:00 +0000", base + "/audio/first.mp3"),
                item("Second", "Tue, 08 Dec 2020 10:00:00 +0000", base + "/audio/second.mp3"),
                item("Third", "Wed, 09 Dec 2020 10:00:00 +0000", base + "/audio/slow.mp3"));

        // Created but never started by Robolectric; its start intents are delivered by
        // runStartedServices.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        services.add(cache);
        // Each service is bound only for an intent carrying its START action.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(APP + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        Intent startCache = new Intent(APP + "AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(startCache,
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(startCache));
    }

    @After
    public void tearDown() {
        // Releases any held download first, so server threads end before the server stops.
        slowRelease.countDown();
        close();
        for (ServiceController<?> controller : services) {
            controller.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A test that stopped the server leaves this null.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Plays the system's part: each started service gets its intent; a manager reads this test's feed. */
    private void runStartedServices() throws Exception {
        Intent next;
        // Drains the queue, since handling one intent can start more services.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(next, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.withIntent(next).startCommand(0, 1);
            } else if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class, next).create();
                    services.add(downloader);
                }
                downloader.withIntent(next).startCommand(0, 1);
            } else if (name.endsWith("_PlaylistManager")) {
                // Strips the prefix and suffix to find the section: APP +
                // Podcast15158_PlaylistManager gives Podcast15158, index 3, so Manager4 runs.
                Class<?> manager = MANAGERS[java.util.Arrays.asList(SECTIONS).indexOf(name.substring(APP.length(), name.length() - "_PlaylistManager".length()))];
                // handleIntent runs the manager's work on this thread, so the feed is fetched
                // before the loop goes on.
                Robolectric.buildIntentService(manager.asSubclass(IntentService.class), next).create().handleIntent();
            } else {
                // Any other service gets a new controller for each intent, and tearDown destroys
                // it.
                ServiceController<?> controller = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), next);
                services.add(controller);
                controller.create().startCommand(0, 1);
            }
        }
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            runStartedServices();
            // Unlike a bare idle, this moves the clock 20 ms each round so that delayed looper
            // work also runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Opens a section's list screen as the dashboard does, and waits for its list. */
    private Activity open(String section, int rows) throws Exception {
        // Only one screen is open at a time.
        close();
        Class<? extends Activity> type = Class.forName(APP + section).asSubclass(Activity.class);
        screen = Robolectric.buildActivity(type, new Intent(app, type)).setup();
        if (rows > 0) {
            // Waits for exactly rows items with the last row laid out; rows of 0 skips the wait,
            // for the error case.
            waitFor(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == rows && row(rows - 1) != null);
        }
        return screen.get();
    }

    private void close() {
        if (screen != null) {
            screen.pause().stop().destroy();
            screen = null;
        }
    }

    private RecyclerView recycler() {
        return (RecyclerView) screen.get().findViewById(R.id.recycler);
    }

    private View row(int index) {
        RecyclerView.ViewHolder holder = recycler().findViewHolderForAdapterPosition(index);
        // Null while the row at that position has no bound holder.
        return holder == null ? null : holder.itemView;
    }

    private String text(int index, int id) {
        View row = row(index);
        TextView view = row == null ? null : (TextView) row.findViewById(id);
        // Gives an empty string for a missing row or view and for a view that is not visible, so a
        // hidden date reads as empty.
        return view == null || view.getVisibility() != View.VISIBLE ? "" : view.getText().toString();
    }

    /** Long-presses a row and picks the menu entry of the given action (the entry's group). */
    private boolean pick(int index, int action) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        // Builds the row's long-press menu and looks for the entry whose group is the action; that
        // entry's item id must be the row index. Returns false when the menu has no such entry.
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == action) {
                assertEquals(index, item.getItemId());
                return screen.get().onContextItemSelected(item);
            }
        }
        return false;
    }

    /**
     * Group ids of the row menu's actions, as pick matches them.
     */
    private static final int SHARE = 4, TRACK_INFO = 6, DOWNLOAD = 12, CANCEL_DOWNLOAD = 13, DELETE = 19;

    @Test
    public void eachScreenListsItsFeedsEpisodesWithTitlesAndDates() throws Exception {
        for (String section : SECTIONS) {
            Activity activity = open(section, 3);

            // The screen's title must be the string named after the section with _activity_title
            // added.
            assertEquals(section, activity.getString(activity.getResources().getIdentifier(section + "_activity_title", "string", app.getPackageName())),
                    activity.getTitle().toString());
            assertEquals(section, "First", text(0, R.id.title_text));
            assertEquals(section, "Dec 7, 2020", text(0, R.id.date_text));
            assertEquals(section, "About First", text(0, R.id.description_text));
            assertEquals(section, "Third", text(2, R.id.title_text));
            assertEquals(section, "Dec 9, 2020", text(2, R.id.date_text));
        }
    }

    @Test
    public void refreshFetchesTheFeedAgain() throws Exception {
        for (String section : SECTIONS) {
            open(section, 3);
            // The feed request count before the refresh, to check that the refresh fetches exactly
            // once.
            int requests = feedRequests.get();
            feed = feed(item("Fourth", "Thu, 10 Dec 2020 10:00:00 +0000", base + "/audio/fourth.mp3"),
                    item("First", "Mon, 07 Dec 2020 10:00:00 +0000", base + "/audio/first.mp3"));

            assertTrue(shadowOf(screen.get()).clickMenuItem(R.id.refresh));
            // The new feed has two items, so the list shrinks to two rows with Fourth first.
            waitFor(() -> recycler().getAdapter().getItemCount() == 2 && row(1) != null);

            assertEquals(section, requests + 1, feedRequests.get());
            assertEquals(section, "Fourth", text(0, R.id.title_text));
            assertEquals(section, "Dec 10, 2020", text(0, R.id.date_text));
            // The screen is closed and the three-item feed restored before the next section opens.
            close();
            feed = feed(item("First", "Mon, 07 Dec 2020 10:00:00 +0000", base + "/audio/first.mp3"),
                    item("Second", "Tue, 08 Dec 2020 10:00:00 +0000", base + "/audio/second.mp3"),
                    item("Third", "Wed, 09 Dec 2020 10:00:00 +0000", base + "/audio/slow.mp3"));
        }
    }

    @Test
    public void openingAnEpisodeStartsTheSectionsEpisodeScreenOnIt() throws Exception {
        for (String section : SECTIONS) {
            open(section, 3);

            row(1).performClick();

            // The click starts the section's episode screen with the row's index as TRACK_INDEX.
            Intent started = shadowOf(screen.get()).getNextStartedActivity();
            assertEquals(APP + section + "_Episode", started.getComponent().getClassName());
            assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
            // The episode screen takes the list from the section's playlist manager.
            Playlist published = (Playlist) Class.forName(APP + section + "_PlaylistManager")
                    .getDeclaredMethod("getCurrentPlaylist").invoke(null);
            // The manager's static playlist, read by reflection, holds the list with the episode
            // screen as its owner.
            assertEquals(section, "Second", published.getItem(1).title);
            assertEquals(section, APP + section + "_Episode", published.ownerClassName);
        }
    }

    @Test
    public void theRowMenuDownloadsAnEpisodeWithItsProgressThenDeletesTheDownload() throws Exception {
        for (String section : SECTIONS) {
            open(section, 3);
            String uri = base + "/audio/slow.mp3";
            // A fresh latch for each section, since the previous section's latch was already
            // counted down.
            slowRelease = new CountDownLatch(1);

            assertTrue(section, pick(2, DOWNLOAD));
            waitFor(() -> "Downloading".equals(text(2, R.id.status_text)));
            // Released only after the row shows Downloading, so that state is seen while the body
            // is still held.
            slowRelease.countDown();
            waitFor(() -> "Downloaded".equals(text(2, R.id.status_text)));
            assertTrue(section, cache.get().isDownloaded(uri));
            java.io.File file = new java.io.File(cache.get().getFilePath(uri));
            assertTrue(section, file.exists());

            assertTrue(section, pick(2, DELETE));
            // The deletion is confirmed by its toast before the file and the status are checked.
            waitFor(() -> app.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(section, cache.get().isDownloaded(uri));
            assertFalse(section, file.exists());
            waitFor(() -> !"Downloaded".equals(text(2, R.id.status_text)));
            // Reset so the next section waits for its own toast, not this one.
            ShadowToast.reset();
        }
    }

    @Test
    public void theRowMenuCancelsADownloadUnderWay() throws Exception {
        for (String section : SECTIONS) {
            // A URI unique to each section, because the cache service keeps its state across
            // sections.
            String uri = base + "/audio/slow" + section + ".mp3";
            feed = feed(item("Slow", "Wed, 09 Dec 2020 10:00:00 +0000", uri));
            slowRelease = new CountDownLatch(1);
            open(section, 1);

            assertTrue(section, pick(0, DOWNLOAD));
            waitFor(() -> "Downloading".equals(text(0, R.id.status_text)));
            // While the download runs the row menu offers no download entry, so pick returns
            // false.
            assertFalse(section, pick(0, DOWNLOAD));
            assertTrue(section, pick(0, CANCEL_DOWNLOAD));
            // Delivers the cancel while the server still holds the body, before releasing it.
            runStartedServices();
            slowRelease.countDown();

            waitFor(() -> cache.get().getStatus(uri) == CacheItem.CacheState.CANCELLED);
            assertEquals(section, "Cancelled", text(0, R.id.status_text));
            assertFalse(section, cache.get().isDownloaded(uri));
        }
    }

    @Test
    public void theRowMenuSharesTheEpisodeAndShowsItsTrackInfo() throws Exception {
        String uri = base + "/audio/second.mp3";
        // Gives the shadow retriever an artist for this URI with no headers, which the track info
        // dialog then shows.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The host");
        for (String section : SECTIONS) {
            open(section, 3);

            assertTrue(section, pick(1, SHARE));
            Intent share = shadowOf(screen.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            String text = share.getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text, text.contains("Second") && text.contains(uri));

            assertTrue(section, pick(1, TRACK_INFO));
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals(section, "Second", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertEquals(section, "The host", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
            assertEquals(section, "About Second", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
            info.dismiss();
            // Reset so the next section's wait sees only its own dialog.
            ShadowDialog.reset();
        }
    }

    @Test
    public void anEpisodeWhoseDateCannotBeReadIsSharedWithoutIt() throws Exception {
        String uri = base + "/audio/odd.mp3";
        // A date not in the feed's usual form, which the screens cannot read.
        feed = feed(item("Odd", "2026-04-22 08:15", uri));
        for (String section : SECTIONS) {
            open(section, 1);
            assertEquals(section, "", text(0, R.id.date_text));

            assertTrue(section, pick(0, SHARE));
            String text = shadowOf(screen.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
            // With no readable date, the share text puts the channel title, Talks, in parentheses
            // before the URI.
            assertTrue(text, text.contains("Odd (Talks) " + uri));
            close();
        }
    }

    @Test
    public void withTheFeedServerStoppedEachScreenShowsItsErrorInsteadOfAList() throws Exception {
        // Stopped and nulled so that every feed fetch fails and tearDown does not stop the server
        // again.
        server.stop(0);
        server = null;
        for (String section : SECTIONS) {
            // Opened with 0 rows, since no list will arrive; the wait is for the error toast
            // instead.
            Activity activity = open(section, 0);
            waitFor(() -> activity.getString(R.string.error_no_playlist).equals(ShadowToast.getTextOfLatestToast()));

            RecyclerView.Adapter adapter = recycler().getAdapter();
            assertTrue(section, adapter == null || adapter.getItemCount() == 0);
            ShadowToast.reset();
        }
    }
}
