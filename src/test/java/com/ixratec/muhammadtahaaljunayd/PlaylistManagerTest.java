/*
 * Robolectric tests for the playlist managers, which are IntentServices that expand, save, load
 * and cancel playlists on intents a section's screen would send. Each Manager record gathers one
 * manager's class, section name and static accessors, because those names differ from class to
 * class. Before each test a local broadcast receiver is registered for every broadcast action of
 * every manager, and it appends whatever it gets to received. A test seeds a template playlist,
 * runs an intent through a service controller and then idles the main looper so broadcasts arrive.
 * It then checks the order of broadcast names, their extras, the static current playlist, the
 * stored status and the saved file. Podcast tests use FeedManager, which reads its feed from a
 * loopback HTTP server that stopServer shuts down after each test.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playlist managers' jobs, each started by the intent a section's screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions take the form APP + section + ".PlaylistManager." + "action.X" or "broadcast.X", for
     * example ...Audio149180.PlaylistManager.broadcast.PLAYLIST_SAVED, while extras share one
     * prefix across all managers.
     */
    static final String APP = "com.ixratec.muhammadtahaaljunayd.";
    static final String EXTRA = APP + "PlaylistManager.extra.";
    /**
     * These are the last segments of every broadcast action the receiver listens for; an action
     * missing here would never reach received.
     */
    static final String[] BROADCASTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};

    /** One manager: its class, its section name, and its static current-playlist and status readers. */
    static final class Manager {
        final Class<? extends IntentService> type;
        final String section;
        /**
         * Method references paper over naming differences between managers (setLoadedPlaylist or
         * setCurrentPlaylist, getStatus, readStatus or getSavedStatus), so a loop can treat them
         * alike.
         */
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> getPlaylist;
        /**
         * The status reader takes a context, so the status is read from storage that outlives the
         * service instance rather than from the service object.
         */
        final Function<ContextWrapper, PlaylistStatus> getStatus;

        Manager(Class<? extends IntentService> type, String section, Consumer<Playlist> setPlaylist,
                Supplier<Playlist> getPlaylist, Function<ContextWrapper, PlaylistStatus> getStatus) {
            this.type = type;
            this.section = section;
            this.setPlaylist = setPlaylist;
            this.getPlaylist = getPlaylist;
            this.getStatus = getStatus;
        }

        String prefix() {
            return APP + section + ".PlaylistManager.";
        }
    }

    /**
     * Kept as named constants for tests that target these two managers directly; both are also in
     * ALL.
     */
    static final Manager AUDIO149180 = new Manager(Audio149180_PlaylistManager.class, "Audio149180",
            Audio149180_PlaylistManager::setLoadedPlaylist, Audio149180_PlaylistManager::getLoadedPlaylist,
            Audio149180_PlaylistManager::getStatus);
    static final Manager PODCAST = new Manager(Podcast_1607656096_76286bd778_PlaylistManager.class,
            "Podcast_1607656096_76286bd778", Podcast_1607656096_76286bd778_PlaylistManager::setCurrentPlaylist,
            Podcast_1607656096_76286bd778_PlaylistManager::getCurrentPlaylist,
            Podcast_1607656096_76286bd778_PlaylistManager::getStatus);
    /**
     * Every manager in the app; tests that loop over this array clear received for each one, so
     * names() starts empty.
     */
    static final Manager[] ALL = {
        AUDIO149180,
        new Manager(Audio76342_PlaylistManager.class, "Audio76342", Audio76342_PlaylistManager::setCurrentPlaylist,
                Audio76342_PlaylistManager::getCurrentPlaylist, Audio76342_PlaylistManager::readStatus),
        new Manager(Audio76359_PlaylistManager.class, "Audio76359", Audio76359_PlaylistManager::setCurrentPlaylist,
                Audio76359_PlaylistManager::getCurrentPlaylist, Audio76359_PlaylistManager::readStatus),
        new Manager(Audioplayer_1607656361_6244fae21a_PlaylistManager.class, "Audioplayer_1607656361_6244fae21a",
                Audioplayer_1607656361_6244fae21a_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1607656361_6244fae21a_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1607656361_6244fae21a_PlaylistManager::getSavedStatus),
        PODCAST,
        new Manager(Podcast_1607656143_d167d48e28_PlaylistManager.class, "Podcast_1607656143_d167d48e28",
                Podcast_1607656143_d167d48e28_PlaylistManager::setCurrentPlaylist,
                Podcast_1607656143_d167d48e28_PlaylistManager::getCurrentPlaylist,
                Podcast_1607656143_d167d48e28_PlaylistManager::readStatus),
        new Manager(Podcast_1607661003_08d3427947_PlaylistManager.class, "Podcast_1607661003_08d3427947",
                Podcast_1607661003_08d3427947_PlaylistManager::setCurrentPlaylist,
                Podcast_1607661003_08d3427947_PlaylistManager::getCurrentPlaylist,
                Podcast_1607661003_08d3427947_PlaylistManager::getStatus),
        new Manager(Podcast15158_PlaylistManager.class, "Podcast15158", Podcast15158_PlaylistManager::setCurrentPlaylist,
                Podcast15158_PlaylistManager::getCurrentPlaylist, Podcast15158_PlaylistManager::getStatus),
    };

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts are appended in delivery order, so tests can check the exact sequence, such as
     * EXPANDED before SAVED.
     */
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;

    @Before
    public void listen() {
        // The receiver only records intents; all checks happen after run() has idled the looper
        // that delivers them.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (Manager manager : ALL) {
            for (String name : BROADCASTS) {
                filter.addAction(manager.prefix() + "broadcast." + name);
            }
        }
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so broadcasts that carry the default category still get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void stopServer() {
        // Only podcast tests start a server; stop(0) closes it without waiting, so later tests can
        // bind new ports.
        if (server != null) {
            server.stop(0);
        }
    }

    /** The template playlist a screen publishes before asking for an expansion (its expandPlaylist). */
    static Playlist template(Context context, String id, String path, String owner) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.path = path;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.id = id;
        builder.ownerClassName = owner;
        return builder.build();
    }

    /**
     * The arrays prefix can differ from the manager's own section, so one resource set can drive
     * every manager. A missing array gives resource id 0 in its extra.
     */
    static Intent expandIntent(Context context, Manager manager, Class<?> type, String arrays, boolean save) {
        Intent intent = new Intent(manager.prefix() + "action.EXPAND", null, context, type);
        Resources res = context.getResources();
        intent.putExtra(EXTRA + "FILES_RES_ID", res.getIdentifier(arrays + "_track_files", "array", context.getPackageName()));
        intent.putExtra(EXTRA + "TITLES_RES_ID", res.getIdentifier(arrays + "_track_titles", "array", context.getPackageName()));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res.getIdentifier(arrays + "_track_descriptions", "array", context.getPackageName()));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", res.getIdentifier(arrays + "_track_types", "array", context.getPackageName()));
        // The save file is named after the section, so managers do not overwrite each other's file
        // in the shared files directory.
        intent.putExtra(EXTRA + "FILENAME", manager.section + "_playlist.json");
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        return intent;
    }

    private IntentServiceController<? extends IntentService> run(Class<? extends IntentService> type, Intent intent) {
        // handleIntent runs onHandleIntent on the test thread, so the job has finished before the
        // looper is idled to deliver its broadcasts.
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(type, intent).create();
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps only the text after the last dot, so ...broadcast.PLAYLIST_SAVED becomes
            // PLAYLIST_SAVED.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    private Intent last() {
        // Throws IndexOutOfBoundsException if nothing was broadcast, which fails the test at that
        // point.
        return received.get(received.size() - 1);
    }

    @Test
    public void expandOfAnAudioSectionBuildsItsArraysIntoAPlayablePlaylistAndSavesIt() throws Exception {
        // The expansion fills the static playlist that is set here, so the template's id and
        // folder must survive into the result.
        AUDIO149180.setPlaylist.accept(template(context, APP + "Audio149180", "Audio149180/playlist_8", null));

        run(Audio149180_PlaylistManager.class, expandIntent(context, AUDIO149180, Audio149180_PlaylistManager.class, "Audio149180", true));

        assertEquals(java.util.Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names());
        // The first broadcast carries the id of the playlist that was expanded, so a screen can
        // tell whether the result belongs to it.
        assertEquals(APP + "Audio149180", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, Audio149180_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
        Playlist playlist = Audio149180_PlaylistManager.getLoadedPlaylist();
        assertEquals(3, playlist.size());
        assertEquals("Track 2", playlist.getItem(1).title);
        assertEquals("Audio149180/playlist_8", playlist.folder);
        // Asset tracks store a URI relative to the playlist folder, so the full asset path is
        // folder + "/" + uri.
        assertTrue(playlist.getItem(0).isAsset());
        // The screen plays an asset track by opening it at folder/uri.
        try (InputStream in = context.getAssets().open(playlist.folder + "/" + playlist.getItem(0).uri)) {
            byte[] header = new byte[4];
            assertEquals(4, in.read(header));
            // Checks that the asset opened has the RIFF header, showing that folder and uri
            // together point at a real audio file.
            assertEquals("RIFF", new String(header, StandardCharsets.US_ASCII));
        }
        // Saving with SAVE_AFTER_EXPANDING writes the section's file into the app's files
        // directory.
        assertTrue(context.getFileStreamPath("Audio149180_playlist.json").exists());
    }

    @Test
    public void everyManagerAnswersTheScreensIntentsUnderTheAppsPrefix() {
        for (Manager manager : ALL) {
            received.clear();
            manager.setPlaylist.accept(template(context, manager.section, manager.section + "/playlist", null));
            // The Audio76342 arrays hold two tracks, so every manager must produce a two-item
            // playlist that keeps the template's folder.
            run(manager.type, expandIntent(context, manager, manager.type, "Audio76342", true));
            assertEquals(manager.section, java.util.Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names());
            assertEquals(manager.section, 2, manager.getPlaylist.get().size());
            assertEquals(manager.section + "/playlist", manager.getPlaylist.get().folder);

            Intent load = new Intent(manager.prefix() + "action.LOAD", null, context, manager.type);
            load.putExtra(EXTRA + "FILENAME", manager.section + "_playlist.json");
            run(manager.type, load);
            // The third broadcast follows EXPANDED and SAVED; without a MAX_AGE extra the file
            // just written loads as FRESH.
            assertEquals(manager.section, "PLAYLIST_LOADED", names().get(2));
            assertEquals(manager.section, PlaylistStatus.FRESH, manager.getStatus.apply(RuntimeEnvironment.getApplication()));
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndLoadReadsItBack() {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.path = "Audio149180/playlist_8";
        builder.id = APP + "Audio149180";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Building straight from the resources gives a full playlist, so this test covers SAVE and
        // LOAD without any expansion step.
        Playlist playlist = builder.withResources(context, R.array.Audio149180_track_files, R.array.Audio149180_track_titles,
                R.array.Audio149180_track_descriptions, R.array.Audio149180_track_types).build();
        // A non-zero index and a non-default repeat mode show that playback state, not just the
        // track list, goes through the file.
        playlist.setCurrentIndex(2);
        Audio149180_PlaylistManager.setLoadedPlaylist(playlist);

        Intent save = new Intent(AUDIO149180.prefix() + "action.SAVE", null, context, Audio149180_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", "Audio149180_playlist.json");
        run(Audio149180_PlaylistManager.class, save);
        // Removing the manager prefix plus "broadcast." leaves the broadcast name; the FILENAME
        // extra echoes the file that was written.
        assertEquals("PLAYLIST_SAVED", last().getAction().substring(AUDIO149180.prefix().length() + "broadcast.".length()));
        assertEquals("Audio149180_playlist.json", last().getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audio149180_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

        // Clearing the static playlist means everything checked after LOAD must have come from the
        // file.
        Audio149180_PlaylistManager.setLoadedPlaylist(null);
        run(Audio149180_PlaylistManager.class, Audio149180_PlaylistManager.createLoadIntent(context, "Audio149180_playlist.json"));
        assertEquals("PLAYLIST_LOADED", names().get(1));
        Playlist loaded = Audio149180_PlaylistManager.getLoadedPlaylist();
        // Equal content and order are checked on a separate object, because the loaded playlist is
        // built anew from JSON.
        assertTrue(loaded.isSamePlaylist(playlist));
        assertTrue(loaded.hasSameOrder(playlist));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Audio149180/playlist_8", loaded.folder);
        assertEquals("Placeholder tone 3", loaded.getCurrentItem().description);
    }

    @Test
    public void loadReportsAPlaylistPastItsMaxAgeAsStaleAndAMissingOneAsNotFound() throws Exception {
        AUDIO149180.setPlaylist.accept(template(context, APP + "Audio149180", "Audio149180/playlist_8", null));
        run(Audio149180_PlaylistManager.class, expandIntent(context, AUDIO149180, Audio149180_PlaylistManager.class, "Audio149180", true));
        // The file was saved two days ago; the screen's load allows one day.
        JSONObject json;
        try (Scanner in = new Scanner(new FileInputStream(context.getFileStreamPath("Audio149180_playlist.json")), "UTF-8")) {
            json = new JSONObject(in.useDelimiter("\\A").next());
        }
        // A day is 86,400,000 ms, so the timestamp is set to two days before now, while the load
        // below allows one day.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath("Audio149180_playlist.json"))) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        Playlist before = Audio149180_PlaylistManager.getLoadedPlaylist();
        Intent load = new Intent(AUDIO149180.prefix() + "action.LOAD", null, context, Audio149180_PlaylistManager.class);
        load.putExtra(EXTRA + "FILENAME", "Audio149180_playlist.json");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        run(Audio149180_PlaylistManager.class, load);
        assertTrue(last().getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED"));
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, Audio149180_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
        // A stale file leaves the current playlist object exactly as it was; assertSame checks
        // identity, not equality.
        assertSame(before, Audio149180_PlaylistManager.getLoadedPlaylist());

        // createLoadIntent turns the age check off, so the same file loads.
        run(Audio149180_PlaylistManager.class, Audio149180_PlaylistManager.createLoadIntent(context, "Audio149180_playlist.json"));
        assertTrue(last().getAction().endsWith("broadcast.PLAYLIST_LOADED"));

        // The same intent, still with the one-day limit, now names a file that does not exist,
        // which must report NOT_FOUND rather than STALE.
        load.putExtra(EXTRA + "FILENAME", "none_playlist.json");
        run(Audio149180_PlaylistManager.class, load);
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio149180_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
    }

    /** The podcast manager with the section's feed address replaced by this test's own server. */
    public static class FeedManager extends Podcast_1607656096_76286bd778_PlaylistManager {
        /**
         * Static because the controller creates the service instance itself; each test sets it
         * before running.
         */
        static String feed;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // Wraps the real resources so that only the track-files array is replaced, by a
            // one-item array holding the feed URL; every other lookup reaches the app's resources.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return id == R.array.Podcast_1607656096_76286bd778_track_files ? new String[] {feed} : super.getStringArray(id);
                }
            };
        }
    }

    private String serve(String path, com.sun.net.httpserver.HttpHandler handler) throws Exception {
        // Port 0 lets the system choose a free port, and the returned URL uses the port actually
        // bound; storing server lets stopServer close it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, handler);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The feed has four items: two audio/mpeg episodes, one video and one with no enclosure. Only
     * the two audio items should become tracks.
     */
    static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Talks</title><description>Weekly talks</description>"
            + "<item><title>First</title><pubDate>Mon, 07 Dec 2020 10:00:00 +0000</pubDate><itunes:duration>1:02:03</itunes:duration>"
            + "<enclosure url=\"http://127.0.0.1/a1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>Video</title><enclosure url=\"http://127.0.0.1/v.mp4\" type=\"video/mp4\" length=\"1\"/></item>"
            + "<item><title>Second</title><description>Two</description><pubDate>Tue, 08 Dec 2020 10:00:00 +0000</pubDate>"
            + "<enclosure url=\"http://127.0.0.1/a2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>Notes only</title></item>"
            + "</channel></rss>";

    /**
     * The owner class name is the episode screen's class, so the expanded playlist can be checked
     * for being handed to that screen.
     */
    private Intent podcastExpand() {
        PODCAST.setPlaylist.accept(template(context, APP + "Podcast_1607656096_76286bd778",
                "Podcast_1607656096_76286bd778/podcast_playlist_7", APP + "Podcast_1607656096_76286bd778_Episode"));
        // The intent names FeedManager as its component but uses the podcast section's prefix and
        // arrays, so the podcast code runs against the test feed.
        return expandIntent(context, PODCAST, FeedManager.class, "Podcast_1607656096_76286bd778", true);
    }

    @Test
    public void expandOfAPodcastSectionListsTheFeedsAudioEpisodes() throws Exception {
        FeedManager.feed = serve("/feed.xml", exchange -> {
            byte[] body = RSS.getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent so the client reads a fixed-length response and finds
            // its end.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });

        run(FeedManager.class, podcastExpand());

        assertEquals(java.util.Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names());
        Playlist playlist = PODCAST.getPlaylist.get();
        assertEquals(2, playlist.size());
        AudioItem first = playlist.getItem(0);
        assertEquals("First", first.title);
        assertEquals("Mon, 07 Dec 2020 10:00:00 +0000", first.date);
        assertEquals("http://127.0.0.1/a1.mp3", first.uri);
        // The duration 1:02:03 is parsed as 1×3600 + 2×60 + 3 = 3723 seconds.
        assertEquals(3723, first.duration);
        // The channel title becomes each episode's album, and the channel description becomes the
        // playlist's description.
        assertEquals("Talks", first.album);
        assertTrue(first.isRemote() && first.isDownloadable());
        assertEquals("http://127.0.0.1/a2.mp3", playlist.getItem(1).uri);
        assertEquals("Two", playlist.getItem(1).description);
        // The episode screens adopt a playlist whose owner is their own class.
        assertEquals(APP + "Podcast_1607656096_76286bd778_Episode", playlist.ownerClassName);
        assertEquals("Weekly talks", playlist.description);
        assertEquals(PlaylistStatus.SAVED, PODCAST.getStatus.apply(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aFeedThatCannotBeReadEndsTheExpansionWithAnError() throws Exception {
        // A 500 status with length -1 sends no body, so the feed cannot be parsed.
        FeedManager.feed = serve("/feed.xml", exchange -> exchange.sendResponseHeaders(500, -1));
        Intent expand = podcastExpand();
        Playlist template = PODCAST.getPlaylist.get();

        run(FeedManager.class, expand);

        assertEquals(java.util.Collections.singletonList("ERROR"), names());
        assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, PODCAST.getStatus.apply(RuntimeEnvironment.getApplication()));
        // A failed expansion must leave the template as the current playlist, and only ERROR is
        // broadcast, so nothing is saved.
        assertSame(template, PODCAST.getPlaylist.get());
    }

    @Test
    public void cancelStopsAnExpansionUnderWay() throws Exception {
        // requested signals that the feed request has reached the server; release keeps the
        // handler blocked, for up to 20 s, until the test lets it go.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        FeedManager.feed = serve("/feed.xml", exchange -> {
            requested.countDown();
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        Intent expand = podcastExpand();
        Playlist template = PODCAST.getPlaylist.get();
        IntentServiceController<FeedManager> controller = Robolectric.buildIntentService(FeedManager.class, expand).create();
        // onHandleIntent runs on a separate thread because it blocks on the server, which leaves
        // the test thread free to send the cancel while the download is under way.
        Thread worker = new Thread(() -> controller.get().onHandleIntent(expand));
        worker.start();
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        long start = System.currentTimeMillis();
        // The cancel goes through onStartCommand, as a second start would, while the first intent
        // is still being handled.
        controller.get().onStartCommand(new Intent(PODCAST.prefix() + "action.CANCEL", null, context, FeedManager.class), 0, 2);
        worker.join(10000);
        // The handler is released only after the join, so the worker can only have ended within
        // the time limit if the cancel cut the blocked read short.
        release.countDown();
        assertFalse(worker.isAlive());
        assertTrue(System.currentTimeMillis() - start < 10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(java.util.Collections.singletonList("ERROR"), names());
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PODCAST.getStatus.apply(RuntimeEnvironment.getApplication()));
        assertSame(template, PODCAST.getPlaylist.get());
        // A cancelled expansion must neither replace the template nor write the section's save
        // file.
        assertFalse(context.getFileStreamPath("Podcast_1607656096_76286bd778_playlist.json").exists());
    }

    @Test
    public void aCancelThatArrivesBeforeTheExpansionLeavesItCancelled() {
        for (Manager manager : ALL) {
            received.clear();
            Intent expand = expandIntent(context, manager, manager.type, manager.section, true);
            Playlist template = template(context, "id", manager.section + "/playlist_8", null);
            manager.setPlaylist.accept(template);
            IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager.type, expand).create();
            // The cancel arrives before the expansion has started; when handleIntent then runs the
            // expansion, it must end at once with CANCELLED_EXPANDING.
            controller.get().onStartCommand(new Intent(manager.prefix() + "action.CANCEL"), 0, 1);
            controller.handleIntent();
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(manager.section, java.util.Collections.singletonList("ERROR"), names());
            assertEquals(manager.section, PlaylistStatus.CANCELLED_EXPANDING, manager.getStatus.apply(RuntimeEnvironment.getApplication()));
            // Every manager must keep the template object after an early cancel, just as after a
            // cancel in the middle of an expansion.
            assertSame(template, manager.getPlaylist.get());
        }
    }
}
