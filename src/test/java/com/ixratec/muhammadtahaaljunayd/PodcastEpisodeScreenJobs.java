/*
 * Drives a podcast section's episode screen against a local HTTP server and Robolectric's shadowed
 * media player. setUp serves two episodes and publishes their playlist through the subclass. It
 * then creates the playback and cache services, wires the screen's binds to them and opens the
 * screen on the second episode. Robolectric never starts the services by itself, so
 * runStartedServices drains every start intent and hands it over; idle, click, select and waitFor
 * all call it around looper work. slowRelease holds each audio response partway until a test lets
 * it go, which keeps downloads visibly in progress.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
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
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of a podcast episode screen, run on each screen by its subclass: the screen is opened
 * with the intent its list screen sends (TRACK_INDEX, the playlist in the section's manager), with
 * the playback and cache services bound and the services it starts handed on by the test.
 */
public abstract class PodcastEpisodeScreenJobs {

    /**
     * Package prefix of the app's action names, as in the cache's START action below.
     */
    static final String P = "com.ixratec.muhammadtahaaljunayd.";
    /**
     * Episode length in milliseconds given to the shadow player; 60000 ms shows as 1:00 and is the
     * seek bar's maximum.
     */
    static final int LENGTH = 60000;
    static final String DATE = "Tue, 08 Dec 2020 10:00:00 +0000";
    /**
     * Served as every episode's audio; the 200,000 bytes are all zeros, and a finished download
     * must be exactly this long.
     */
    private static final byte[] BODY = new byte[200_000];

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds back all but the first 40,000 bytes of each response until counted down; tearDown
     * always counts it down so blocked server threads can end.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Every controller collected here is destroyed in tearDown, including services that
     * runStartedServices builds on demand.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private HttpServer server;
    /**
     * Built on the first FileDownloader start intent and reused for later ones, so one instance
     * sees every download request.
     */
    private ServiceController<FileDownloader> downloader;
    AudioService audio;
    AudioCacheService cache;
    Playlist playlist;
    String shownUri;
    ActivityController<? extends Activity> controller;
    Activity screen;

    /** The episode screen under test. */
    abstract Class<? extends Activity> screenClass();

    /** Hands the playlist to the section's playlist manager, as the list screen does. */
    abstract void publish(Playlist playlist);

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the episode
        // URIs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so a response held on slowRelease does
        // not block the next request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The full length is announced up front, so a held response looks to the client like
            // an unfinished body, not a short complete one.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // two parts a while apart, then the rest once the test lets it go
                out.write(BODY, 0, 20_000);
                out.flush();
                Thread.sleep(700);
                out.write(BODY, 20_000, 20_000);
                out.flush();
                // Waits at most ten seconds, so a test that never releases the latch still lets
                // the handler finish.
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(BODY, 40_000, BODY.length - 40_000);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        AudioItem first = new AudioItem(base + "first.mp3", "First episode", "The first one", AudioItem.Type.REMOTE);
        AudioItem second = new AudioItem(base + "second.mp3", "Second episode", "All about the second", AudioItem.Type.REMOTE);
        first.date = DATE;
        second.date = DATE;
        // Only the second episode gets a duration: 60000 / 1000 = 60 seconds, which the screen
        // shows as its total before playback.
        second.duration = LENGTH / 1000;
        playlist = new Playlist(new ArrayList<>(Arrays.asList(first, second)));
        // The id is unique to the screen class, and the playlist's owner is the episode screen
        // itself.
        playlist.id = screenClass().getSimpleName() + " feed";
        playlist.setOwnerClassName(screenClass().getName());
        // Published before the screen is built, since the screen takes its list from the section's
        // manager.
        publish(playlist);
        // TRACK_INDEX 1 below selects the second episode, so this is the URI every test checks.
        shownUri = second.uri;
        for (AudioItem item : Arrays.asList(first, second)) {
            // Registers both URIs with the shadow player as 60000 ms long, so either one can be
            // prepared and played.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.uri), new MediaInfo(LENGTH, 200));
        }

        // Created but not started; start intents reach these services only through
        // runStartedServices.
        ServiceController<AudioService> audioController = Robolectric.buildService(AudioService.class).create();
        ServiceController<AudioCacheService> cacheController = Robolectric.buildService(AudioCacheService.class).create();
        services.add(audioController);
        services.add(cacheController);
        audio = audioController.get();
        cache = cacheController.get();
        // The screen binds each service with its START intent (the playback service also with PLAY).
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));

        // The list screen opens the episode with its index and CLEAR_TOP.
        Intent intent = new Intent(app, screenClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", 1);
        // setup() takes the screen through its lifecycle up to visible, which is when it makes its
        // binds.
        controller = Robolectric.buildActivity(screenClass(), intent).setup();
        screen = controller.get();
        // Waits until the cache knows the shown episode and the cache named audio_cache.dat can be
        // found, so no test begins before the cache has loaded.
        waitFor(() -> cache.getStatus(shownUri) != null && AudioCacheService.findCache("audio_cache.dat") != null);
    }

    @After
    public void tearDown() {
        // Released first so handler threads parked on the latch can finish before the server
        // stops.
        slowRelease.countDown();
        // The screen is torn down before the services so that it unbinds from live ones; idling
        // afterwards runs work posted during teardown.
        controller.pause().stop().destroy();
        for (ServiceController<?> service : services) { service.destroy(); }
        shadowOf(Looper.getMainLooper()).idle();
        server.stop(0);
    }

    /** Plays the system's part: each service the screen or the cache starts is handed its intent. */
    void runStartedServices() {
        Intent next;
        // Loops until the queue is empty, because a service handed an intent here may start
        // others, such as the downloader.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // The two bound services already exist, so their intents go straight to
                // onStartCommand.
                audio.onStartCommand(next, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(next, 0, 1);
            } else if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class, next).create();
                    services.add(downloader);
                }
                downloader.withIntent(next).startCommand(0, 1);
            } else {
                // Any other service gets a fresh controller for each intent; an unknown class name
                // fails the test.
                try {
                    ServiceController<?> other = Robolectric.buildService(
                            Class.forName(name).asSubclass(android.app.Service.class), next);
                    services.add(other);
                    other.create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /**
     * Runs started services, advances the main looper's clock by millis while running what falls
     * due, then runs any services that this work started.
     */
    void idle(long millis) {
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runStartedServices();
    }

    /**
     * Polls on real time with a ten-second limit, since downloads progress on the server's threads
     * outside the looper; each round delivers started services and runs the tasks due now without
     * moving the clock.
     */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) { return; }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        // Gives the click's posted updates 300 ms of looper time to run.
        idle(300);
    }

    /** The options menu as the screen builds it when it is opened. */
    Menu menu() {
        // Builds a fresh menu on each call, so item visibility reflects the screen's state at that
        // moment; a menu taken earlier is not updated.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    void select(Menu menu, int id) {
        screen.onOptionsItemSelected(menu.findItem(id));
        // idle(0) runs only what is already due, including any services the choice started.
        idle(0);
    }

    String label(CacheItem.CacheState state) {
        return state.getLabel(screen);
    }

    @Test
    public void showsTheEpisodesTitleDateAndDescription() {
        assertEquals("Second episode", text(R.id.title_text));
        // Index 1 of a two-item list reads as 2 of 2.
        assertEquals(screen.getString(R.string.x_of_y, 2, 2), text(R.id.track_text));
        assertTrue(visible(R.id.date_text));
        // The shown date keeps the year but is not the raw feed string.
        assertTrue(text(R.id.date_text), text(R.id.date_text).contains("2020"));
        assertNotEquals("the date is shown relative to now", DATE, text(R.id.date_text));
        assertEquals("All about the second", text(R.id.description_text));
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
    }

    @Test
    public void playStartsTheEpisodeAndPausePausesItWithTheTimeAndSeekBarFollowing() {
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.currentTrackIndex);
        assertEquals(shownUri, audio.getCurrentItem().uri);
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        assertEquals(label(CacheItem.CacheState.PLAYING), text(R.id.status_text));
        assertEquals("1:00", text(R.id.time_total));

        // Five half-second ticks move the clock 2500 ms, so the progress is at least 2000 and 2500
        // ms reads as 0:02.
        for (int tick = 0; tick < 5; tick++) {
            idle(500);
            assertTrue("the time stays shown while playing", visible(R.id.time_current));
        }
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(LENGTH, bar.getMax());
        assertTrue(String.valueOf(bar.getProgress()), bar.getProgress() >= 2000);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        assertEquals(label(CacheItem.CacheState.PAUSED), text(R.id.status_text));
        // while paused the time blinks
        List<Boolean> shown = new ArrayList<>();
        // Three half-second ticks must catch the time both shown and hidden.
        for (int tick = 0; tick < 3; tick++) {
            idle(500);
            shown.add(visible(R.id.time_current));
        }
        assertTrue(shown.toString(), shown.contains(true) && shown.contains(false));
        // the tap on the strip now plays again
        click(R.id.buttons);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void draggingTheSeekBarMovesPlayback() {
        click(R.id.play);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);

        // Calls the listener as a user drag would, with fromUser true, moving to 30000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        idle(100);

        assertTrue(String.valueOf(audio.getCurrentPosition()), Math.abs(audio.getCurrentPosition() - 30000) < 500);
        assertEquals("0:30", text(R.id.time_current));
        // The cache records the new position for the episode as well.
        assertEquals(30000, cache.getProgress(shownUri));
    }

    @Test
    public void theMenuDownloadsTheEpisodeShowingProgress() throws Exception {
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.download).isVisible());
        assertFalse(menu.findItem(R.id.delete).isVisible());

        select(menu, R.id.download);
        ProgressBar progress = (ProgressBar) screen.findViewById(R.id.download_progress);
        // the status reads "downloading x of y", not the cache's label
        String shown = Pattern.quote(screen.getString(R.string.downloading_x_of_y_bytesize))
                .replace("%1$s", "\\E.+\\Q").replace("%2$s", "\\E.+\\Q");
        // The pattern quotes the format string and turns each %1$s and %2$s into .+; a format A
        // %1$s B %2$s becomes \QA \E.+\Q B \E.+\Q\E, so any two sizes match.
        waitFor(() -> text(R.id.status_text).matches(shown));
        assertTrue(progress.getVisibility() == View.VISIBLE);
        // The server is holding back 160,000 of the 200,000 bytes, so the bar must sit strictly
        // between empty and full.
        assertTrue(progress.getProgress() > 0 && progress.getProgress() < progress.getMax());

        // Lets the rest of the body through so the download can finish.
        slowRelease.countDown();
        waitFor(() -> cache.isDownloaded(shownUri));
        waitFor(() -> label(CacheItem.CacheState.DOWNLOADED).equals(text(R.id.status_text)));
        // The saved copy must be exactly the served length.
        assertEquals(BODY.length, new File(cache.getFilePath(shownUri)).length());
        assertFalse(progress.getVisibility() == View.VISIBLE);
        menu = menu();
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue(menu.findItem(R.id.delete).isVisible());
    }

    @Test
    public void theMenuDeletesTheDownloadOnceItIsThere() throws Exception {
        // Released before downloading, so the download finishes without a pause.
        slowRelease.countDown();
        select(menu(), R.id.download);
        waitFor(() -> cache.isDownloaded(shownUri));
        File file = new File(cache.getFilePath(shownUri));

        select(menu(), R.id.delete);
        // Waits both for the file to go and for the status to read as deleted.
        waitFor(() -> !file.exists() && text(R.id.status_text).equals(screen.getString(R.string.status_deleted)));
        assertFalse(cache.isDownloaded(shownUri));
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(menu().findItem(R.id.delete).isVisible());
        assertTrue(menu().findItem(R.id.download).isVisible());
    }

    @Test
    public void aDownloadedEpisodePlaysFromItsCopy() throws Exception {
        slowRelease.countDown();
        select(menu(), R.id.download);
        waitFor(() -> cache.isDownloaded(shownUri));
        // The local copy's path must be known to the shadow player before playing, or the player
        // could not open it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(shownUri)), new MediaInfo(LENGTH, 200));

        click(R.id.play);

        assertTrue(audio.isPlaying());
        assertTrue(audio.isPlayingDownloadedFile());
        assertEquals(label(CacheItem.CacheState.DOWNLOADED), text(R.id.status_text));
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeFirstWhenThereIsStorage() throws Exception {
        // the play mode is chosen in the preferences screen and read again when the screen returns
        controller.pause().stop();
        // Written while the screen is stopped; restart and resume then make it read the DOWNLOAD
        // mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PodcastPreferences.DEFAULT_PLAY_MODE, PlayerType.DOWNLOAD.name()).commit();
        controller.restart().resume();
        idle(100);
        slowRelease.countDown();

        click(R.id.play);
        // Before storage is set as mounted, the click only shows this toast and leaves the episode
        // uncached.
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        assertEquals(CacheItem.CacheState.NONE, cache.getStatus(shownUri));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clicked without idling; waitFor then delivers the started services and runs the looper.
        screen.findViewById(R.id.play).performClick();
        waitFor(() -> cache.isDownloaded(shownUri));

        // Download mode fetches the episode without handing any track to the playback service.
        assertFalse(audio.hasTrack());
        assertEquals(BODY.length, new File(cache.getFilePath(shownUri)).length());
    }

    @Test
    public void downloadAndPlayFromTheControlsMenuPlaysTheDownloadedCopy() throws Exception {
        slowRelease.countDown();

        // The controls menu entry is chosen by its id alone.
        screen.onContextItemSelected(new RoboMenuItem(11));
        idle(0);
        // Registered as soon as the cache gives the copy a path, before the download ends and
        // playback starts from that copy.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(shownUri)), new MediaInfo(LENGTH, 200));
        waitFor(() -> cache.isDownloaded(shownUri));
        // Lets the playback that follows the finished download get started.
        idle(300);

        assertTrue(audio.isPlaying());
        assertEquals(shownUri, audio.getCurrentItem().uri);
        assertTrue(audio.isPlayingDownloadedFile());
        assertTrue(visible(R.id.pause));
    }

    @Test
    public void aCacheErrorForTheEpisodeShowsItsMessage() {
        // An error for the other episode must not reach this screen's status.
        cache.broadcastErrorMessage(playlist.getItem(0).uri, "disk full");
        idle(0);
        assertNotEquals(screen.getString(R.string.error_message, "disk full"), text(R.id.status_text));

        cache.broadcastErrorMessage(shownUri, "disk full");
        idle(0);
        assertEquals(screen.getString(R.string.error_message, "disk full"), text(R.id.status_text));

        // A later error for another episode leaves the message already shown in place.
        cache.broadcastErrorMessage(playlist.getItem(0).uri, "other episode");
        idle(0);
        assertEquals(screen.getString(R.string.error_message, "disk full"), text(R.id.status_text));
    }

    @Test
    public void theMenuSharesTheEpisode() {
        select(menu(), R.id.share);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The text starts with listening_to around the title and the start of the date in
        // parentheses, and it ends with the episode URI.
        assertTrue(text, text.startsWith(screen.getString(R.string.listening_to, "Second episode (Dec")));
        assertTrue(text, text.endsWith(") " + shownUri));
    }

    @Test
    public void theMenuOpensThePodcastPreferences() {
        select(menu(), R.id.preferences);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(PodcastPreferences.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void aStopBeforeThePlaybackServiceAnswersUndoesItsBindingAndTheNextStartBindsAgain() {
        controller.pause().stop();
        // Stopping unbinds both services.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // the binder's service reference yields null, so the screen never counts as bound
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), new ServiceBinder<AudioService>(null));
        // Built anew with the same intent, so the playback bind now returns the null-service
        // binder.
        controller = Robolectric.buildActivity(screenClass(), controller.getIntent()).setup();
        screen = controller.get();
        controller.pause().stop();
        // Stopping before the bind counts still undoes the pending bindings.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        controller.start().resume();
        // Starting again binds both services, the playback and the cache.
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void backReturnsToTheList() {
        screen.onBackPressed();
        // Back finishes the episode screen.
        assertTrue(screen.isFinishing());
    }
}
