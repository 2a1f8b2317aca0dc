package com.ixratec.muhammadtahaaljunayd;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The episode screens of the first two podcast sections, each opened as its list screen opens
 * it: the section's playlist published in its playlist manager, TRACK_INDEX in the intent.
 * The playback and cache services are the real ones, bound and started as the system would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastEpisodeScreensTest {

    private static final String P = "com.ixratec.muhammadtahaaljunayd.";
    private static final byte[] BODY = new byte[200_000];
    private static final int LENGTH = 60_000;

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        Consumer<Playlist> first = Podcast_1607656096_76286bd778_PlaylistManager::setCurrentPlaylist;
        Consumer<Playlist> second = Podcast_1607656143_d167d48e28_PlaylistManager::setCurrentPlaylist;
        return Arrays.asList(new Object[][] {
            {"Podcast_1607656096_76286bd778_Episode", Podcast_1607656096_76286bd778_Episode.class, first},
            {"Podcast_1607656143_d167d48e28_Episode", Podcast_1607656143_d167d48e28_Episode.class, second},
        });
    }

    private final Class<? extends Activity> screen;
    private final Consumer<Playlist> publish;
    private final Application app = RuntimeEnvironment.getApplication();
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final List<ServiceController<?>> others = new ArrayList<>();
    private HttpServer server;
    private String base;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ServiceController<FileDownloader> downloader;
    private Playlist playlist;
    private Activity activity;

    public PodcastEpisodeScreensTest(String name, Class<? extends Activity> screen, Consumer<Playlist> publish) {
        this.screen = screen;
        this.publish = publish;
    }

    @Before
    public void setUp() throws Exception {
        Arrays.fill(BODY, (byte) 7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY, 0, 20_000);
                out.flush();
                if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                    slowRelease.await(10, TimeUnit.SECONDS);
                }
                out.write(BODY, 20_000, BODY.length - 20_000);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        AudioItem one = new AudioItem(base + "one.mp3", "Episode One", "The first episode.", AudioItem.Type.REMOTE);
        AudioItem two = new AudioItem(base + "slow/two.mp3", "Episode Two", "The second episode.", AudioItem.Type.REMOTE);
        two.date = "Mon, 07 Dec 2026 10:00:00 +0000";
        playlist = new Playlist(new ArrayList<>(Arrays.asList(one, two)));
        playlist.id = "sample feed";
        for (AudioItem item : Arrays.asList(one, two)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.uri), new MediaInfo(LENGTH, 200));
        }

        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
        // The screens bind the cache service with its START intent, and the player with theirs.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        audio.destroy();
        cache.destroy();
        if (downloader != null) downloader.destroy();
        for (ServiceController<?> controller : others) controller.destroy();
        idle(0);
        server.stop(0);
    }

    /** Opens the screen on an episode as the list screen does, and lets the services connect. */
    private Activity open(int trackIndex) {
        publish.accept(playlist);
        Intent intent = new Intent(app, screen);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle(100);
        return activity;
    }

    /** Plays the system's part: hands each started service its intent. */
    private void runStartedServices() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.get().onStartCommand(next, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.get().onStartCommand(next, 0, 1);
            } else if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class, next).create();
                downloader.get().onStartCommand(next, 0, 1);
            } else {
                try {
                    ServiceController<?> controller = Robolectric.buildService(
                            Class.forName(name).asSubclass(android.app.Service.class), next);
                    others.add(controller);
                    controller.create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    private void idle(long millis) {
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle(0);
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The options menu as the user opens it. */
    private Menu menu() {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(Menu menu, int id) {
        activity.onOptionsItemSelected(menu.findItem(id));
        idle(0);
    }

    @Test
    public void showsTheEpisodesTitleDateAndDescription() {
        open(1);

        assertEquals("Episode Two", text(R.id.title_text));
        assertEquals("2 of 2", text(R.id.track_text));
        assertEquals("The second episode.", text(R.id.description_text));
        assertTrue(shown(R.id.date_text));
        assertFalse(text(R.id.date_text).isEmpty());
        assertNotEquals("the date is shown relative to now", playlist.getItem(1).date, text(R.id.date_text));
    }

    @Test
    public void playStartsTheEpisodeAndPausePausesItWithTimeAndSeekBarFollowing() {
        open(0);
        assertTrue(shown(R.id.play));

        activity.findViewById(R.id.play).performClick();
        idle(300);

        assertTrue(audio.get().isPlaying());
        assertEquals(base + "one.mp3", audio.get().getCurrentItem().uri);
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(LENGTH, seekBar.getMax());
        assertEquals("1:00", text(R.id.time_total));

        idle(3_000);
        assertTrue(seekBar.getProgress() >= 2_000);
        assertNotEquals("0:00", text(R.id.time_current));

        activity.findViewById(R.id.pause).performClick();
        idle(300);

        assertTrue(audio.get().isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("Paused", text(R.id.status_text));
    }

    @Test
    public void draggingTheSeekBarMovesPlayback() {
        open(0);
        activity.findViewById(R.id.play).performClick();
        idle(300);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        seekBar.setProgress(30_000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30_000, true);
        idle(0);

        assertTrue(audio.get().getCurrentPosition() >= 30_000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void menuDownloadsWithProgressShownThenDeletesTheDownload() throws Exception {
        open(1);
        String uri = playlist.getItem(1).uri;
        List<String> progressTexts = new ArrayList<>();
        List<Boolean> barShown = new ArrayList<>();
        // Registered after the screen's receiver, so it sees what the screen made of each step.
        BroadcastReceiver watcher = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progressTexts.add(text(R.id.status_text));
                barShown.add(shown(R.id.download_progress));
            }
        };
        IntentFilter progress = new IntentFilter(FileDownloader.ProgressAction);
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(watcher, progress);

        Menu menu = menu();
        assertTrue(menu.findItem(R.id.download).isVisible());
        assertFalse(menu.findItem(R.id.delete).isVisible());
        select(menu, R.id.download);

        waitFor(() -> !progressTexts.isEmpty());
        assertTrue(progressTexts.get(0), progressTexts.get(0).startsWith("Downloading "));
        assertTrue(progressTexts.get(0), progressTexts.get(0).contains(" of "));
        assertTrue(barShown.get(0));
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.download_progress);
        assertTrue(bar.getProgress() < bar.getMax());
        slowRelease.countDown();
        waitFor(() -> cache.get().isDownloaded(uri) && "Downloaded".equals(text(R.id.status_text)));
        LocalBroadcastManager.getInstance(app).unregisterReceiver(watcher);
        assertFalse(shown(R.id.download_progress));
        File copy = new File(cache.get().getFilePath(uri));
        assertEquals(BODY.length, copy.length());

        menu = menu();
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue(menu.findItem(R.id.delete).isVisible());
        select(menu, R.id.delete);

        waitFor(() -> "Deleted".equals(text(R.id.status_text)));
        assertFalse(copy.exists());
        assertFalse(cache.get().isDownloaded(uri));
        assertTrue(menu().findItem(R.id.download).isVisible());
    }

    @Test
    public void menuSharesTheEpisodeAndOpensThePodcastPreferences() {
        open(1);

        select(menu(), R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to Episode Two (Dec"));
        assertTrue(text, text.endsWith(") " + playlist.getItem(1).uri));

        select(menu(), R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backClosesTheScreen() {
        open(0);

        activity.onBackPressed();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeFirstWhenThereIsStorage() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PodcastPreferences.DEFAULT_PLAY_MODE, PlayerType.DOWNLOAD.name()).commit();
        open(0);
        String uri = playlist.getItem(0).uri;

        activity.findViewById(R.id.play).performClick();
        idle(0);
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        assertEquals(CacheItem.CacheState.NONE, cache.get().getStatus(uri));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.findViewById(R.id.play).performClick();
        waitFor(() -> cache.get().isDownloaded(uri));

        assertFalse(audio.get().hasTrack());
        assertEquals(BODY.length, new File(cache.get().getFilePath(uri)).length());
    }

    @Test
    public void downloadAndPlayFromTheControlsMenuPlaysTheDownloadedCopy() throws Exception {
        open(0);
        String uri = playlist.getItem(0).uri;

        activity.onContextItemSelected(new RoboMenuItem(11));
        idle(0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.get().getFilePath(uri)), new MediaInfo(LENGTH, 200));
        waitFor(() -> cache.get().isDownloaded(uri));
        idle(300);

        assertTrue(audio.get().isPlaying());
        assertEquals(uri, audio.get().getCurrentItem().uri);
        assertTrue(audio.get().isPlayingDownloadedFile());
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void aCacheErrorForTheShownEpisodeShowsItsMessage() {
        open(1);

        cache.get().broadcastErrorMessage(playlist.getItem(0).uri, "disk full");
        idle(0);
        assertNotEquals("Error: disk full", text(R.id.status_text));

        cache.get().broadcastErrorMessage(playlist.getItem(1).uri, "disk full");
        idle(0);
        assertEquals("Error: disk full", text(R.id.status_text));
    }
}
