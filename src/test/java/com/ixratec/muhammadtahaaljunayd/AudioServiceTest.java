/*
 * Drives AudioService in Robolectric by calling onStartCommand with play, skip, pause, stop and
 * load intents, then advancing the main looper so the shadow media player can prepare, play and
 * complete tracks. A receiver registered in setUp copies every local broadcast of the service's
 * state, position, track and error actions into a shared list, and tests read the newest one of an
 * action with last. Each test starts from a bound service holding a fresh two-track playlist, and
 * most calls go through send, which always idles 300 ms afterwards so the 200 ms preparation delay
 * has passed.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Loopback addresses are never fetched: the shadow player plays only data sources registered
     * with addMediaInfo, keyed by these strings.
     */
    static final String FIRST = "http://127.0.0.1/first.mp3";
    static final String SECOND = "http://127.0.0.1/second.mp3";
    /**
     * Track duration in milliseconds; idling LENGTH + 500, that is 60500 ms, always runs past the
     * end of a track that is already playing.
     */
    static final int LENGTH = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in delivery order, so scanning from the end finds the newest broadcast of an action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo takes the duration and a preparation delay, so each track reports 60000 ms and
        // becomes prepared 200 ms after prepareAsync.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIRST), new MediaInfo(LENGTH, 200));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECOND), new MediaInfo(LENGTH, 200));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        // An intent filter matches an intent only if every category of the intent is listed, so
        // DEFAULT must be here for intents that carry it, such as the not-loaded broadcast at the
        // end of the load test.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // A screen binds with START, hands over its playlist, then starts the service with PLAY.
        service = Robolectric.buildService(AudioService.class).create().get();
        // The binder's serviceReference leads back to this same service object, which is how a
        // screen reaches its methods; the bound-screen test asserts the identity.
        IBinder binder = service.onBind(new Intent(AudioService.ACTION_START, null, app, AudioService.class));
        playlist = twoTracks();
        ((AudioService) ((ServiceBinder) binder).serviceReference.get()).setPlaylist(playlist);
    }

    /**
     * Builds a new list on each call, so tests can change the id or replace the list without
     * touching another test's playlist.
     */
    static Playlist twoTracks() {
        Playlist playlist = new Playlist(new ArrayList<>(Arrays.asList(
                new AudioItem(FIRST, "First", "", AudioItem.Type.REMOTE),
                new AudioItem(SECOND, "Second", "", AudioItem.Type.REMOTE))));
        // The id separates playlists that hold the same addresses; the fresh-start test depends on
        // two lists differing only here.
        playlist.id = "two tracks";
        return playlist;
    }

    /**
     * Runs every main-looper task scheduled within the given span, including the shadow player's
     * preparation and completion callbacks.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index sends a bare action, as skip, pause and stop need no extras; player
        // type 2 goes with an index and comes back in the state broadcast.
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
            intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
        }
        service.onStartCommand(intent, 0, 1);
        idle(300);
    }

    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) return broadcasts.get(i);
        }
        // Null when no broadcast of that action arrived, so an assertion that reads an extra from
        // it fails with a NullPointerException.
        return null;
    }

    private String notificationText() {
        // Reads the notification most recently passed to startForeground, whose text is the title
        // plus the state, e.g. "First (Playing)".
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void playPreparesAndPlaysTheTrackAndShowsItInTheNotification() {
        send(AudioService.ACTION_PLAY, 0);

        assertTrue(service.isPlaying());
        assertEquals("First", service.getCurrentItem().title);
        assertEquals(0, service.currentTrackIndex);
        assertEquals(LENGTH, service.getDuration());
        assertEquals("First (Playing)", notificationText());
        Intent state = last(AudioService.BROADCAST_STATE_CHANGED);
        assertEquals("Playing", state.getStringExtra(AudioService.EXTRA_STATE));
        assertEquals(2, state.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
        assertEquals(FIRST, ((AudioItem) state.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM)).uri);
    }

    @Test
    public void aDownloadedTrackPlaysFromItsCopyInTheSharedCache() {
        // Only the copy is known to the player: the address itself can't be played.
        String address = "http://127.0.0.1/downloaded.mp3";
        // The screens switch the cache service to the shared cache file.
        Robolectric.buildService(AudioCacheService.class).create().get().switchCache("audio_cache.dat");
        // The cache is found by file name, so the map filled here is the one the cache service
        // switched to above.
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        // Marking the address as downloaded takes both a path for the copy and the item flag.
        String copy = cache.buildPath(address);
        cache.setFilePath(address, copy);
        cache.setItemFlag(address, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy), new MediaInfo(LENGTH, 200));
        service.setPlaylist(new Playlist(new ArrayList<>(Arrays.asList(
                new AudioItem(address, "Downloaded", "", AudioItem.Type.REMOTE)))));
        try {
            send(AudioService.ACTION_PLAY, 0);

            assertTrue(service.isPlaying());
            assertTrue(service.isPlayingDownloadedFile());
        } finally {
            // Runs even when an assertion fails, so the shared cache registration never outlives
            // this test.
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    @Test
    public void skipPlaysTheNextTrack() {
        send(AudioService.ACTION_PLAY, 0);
        send(AudioService.ACTION_SKIP, -1);

        assertTrue(service.isPlaying());
        assertEquals("Second", service.getCurrentItem().title);
        assertEquals(1, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertEquals("Second (Playing)", notificationText());
    }

    @Test
    public void aTrackOfAnotherSectionWithTheSameAddressStartsAfresh() {
        send(AudioService.ACTION_PLAY, 0);
        // After 5000 ms the first track is near 5000 ms, so a position under 1000 below proves a
        // restart rather than a resume.
        idle(5000);
        Playlist other = twoTracks();
        other.id = "another section";
        service.setPlaylist(other);

        send(AudioService.ACTION_PLAY, 0);

        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() < 1000);
    }

    @Test
    public void pauseThenPlayResumesWhereItPaused() {
        send(AudioService.ACTION_PLAY, 0);
        idle(5000);
        send(AudioService.ACTION_PAUSE, -1);
        // Taken right after pausing; a further 5000 ms of idling must leave it unchanged.
        int pausedAt = service.getCurrentPosition();
        idle(5000);

        assertTrue(service.isPaused());
        assertEquals(pausedAt, service.getCurrentPosition());
        assertEquals("First (Paused)", notificationText());
        assertEquals("Paused", last(AudioService.BROADCAST_STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE));

        send(AudioService.ACTION_PLAY, 0);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= pausedAt);
        // Resuming plays only during send's 300 ms idle, so the position lies between pausedAt and
        // pausedAt + 1000.
        assertTrue(service.getCurrentPosition() < pausedAt + 1000);
    }

    @Test
    public void seekMovesThePositionAndReportsIt() {
        send(AudioService.ACTION_PLAY, 0);
        service.seekTo(30000);
        // A 100 ms idle is enough for the position broadcast, which carries the requested 30000
        // and the track's address.
        idle(100);

        assertTrue(service.getCurrentPosition() >= 30000);
        Intent position = last(AudioService.BROADCAST_POSITION_CHANGED);
        assertEquals(30000, position.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));
        assertEquals(FIRST, position.getStringExtra(AudioService.EXTRA_FILE));
    }

    @Test
    public void stopStopsAndDropsTheNotification() {
        send(AudioService.ACTION_PLAY, 0);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted while playing, and stopping must remove it.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        send(AudioService.ACTION_STOP, -1);

        assertTrue(service.isStopped());
        // A stopped service reports -1 instead of a position.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        assertEquals("Stopped", last(AudioService.BROADCAST_STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE));
    }

    @Test
    public void skipOnTheLastTrackWithRepeatAllReturnsToTheFirst() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Index 1 is the last track, so the skip below must wrap to index 0 under ALL_TRACKS; the
        // check reads the playlist object shared with the service.
        send(AudioService.ACTION_PLAY, 1);
        send(AudioService.ACTION_SKIP, -1);

        assertTrue(service.isPlaying());
        assertEquals("First", service.getCurrentItem().title);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aBoundScreenReadsTheSameState() {
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        // No idle yet, so the 200 ms preparation is still pending and the bound view reports
        // preparing.
        service.onStartCommand(play, 0, 1);
        AudioService bound = (AudioService) ((ServiceBinder) service.onBind(play)).serviceReference.get();

        assertSame(service, bound);
        assertTrue(bound.isPreparing());
        assertEquals("Second", bound.getNowPlayingText());
        idle(300);
        assertEquals(AudioService.PlaybackState.Playing, bound.getPlaybackState());
        assertSame(playlist, bound.getPlaylist());
        assertEquals(1, bound.currentTrackIndex);
        assertTrue(bound.hasTrack());
        assertTrue(bound.isStreaming());
        assertFalse(bound.isPlayingDownloadedFile());
    }

    @Test
    public void theEndOfATrackGoesOnUntilTheLastUnlessRepeating() {
        send(AudioService.ACTION_PLAY, 0);
        // The first track ends about 60200 ms after the send, and playback moves on to the second
        // without a new command.
        idle(LENGTH + 500);
        assertTrue(service.isPlaying());
        assertEquals("Second", service.getCurrentItem().title);

        idle(LENGTH + 500);
        // The end of the last track with no repeat mode leaves the service stopped.
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(AudioService.ACTION_PLAY, 1);
        idle(LENGTH + 500);
        assertTrue(service.isPlaying());
        assertEquals("First", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK the ending first track plays again instead of moving to the second.
        idle(LENGTH + 500);
        assertEquals("First", service.getCurrentItem().title);
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThenPlays() {
        Intent load = new Intent("load", null, app, AudioService.class);
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "saved");
        // The manager prefix builds the names of the manager's broadcasts: this prefix plus
        // "broadcast.PLAYLIST_NOT_LOADED" is the failure action sent below.
        play.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, "com.ixratec.muhammadtahaaljunayd.Test.PlaylistManager.");
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 7, load, 0));
        service.onStartCommand(play, 0, 1);
        idle(300);

        // The service fires the pending intent, which the shadow records as a started service, and
        // stays stopped until the list arrives.
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());
        Playlist saved = twoTracks();
        saved.id = "saved";
        // Delivering a list whose id matches the requested "saved" makes the service adopt it and
        // play index 1.
        AudioService.onPlaylistLoaded(saved);
        idle(300);
        assertSame(saved, service.getPlaylist());
        assertEquals("Second", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // A manager that cannot load the list ends the wait.
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "missing");
        // A new start id, 2, for a second request that will fail.
        service.onStartCommand(play, 0, 2);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.ixratec.muhammadtahaaljunayd.Test.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        Playlist missing = twoTracks();
        missing.id = "missing";
        AudioService.onPlaylistLoaded(missing);
        idle(300);
        // After the not-loaded broadcast, a late delivery of "missing" is ignored and "saved"
        // stays.
        assertSame(saved, service.getPlaylist());
    }

    @Test
    public void aTrackThatCannotBePlayedStopsWithAnError() {
        // Any attempt to play SECOND now fails with this IOException from the shadow player.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SECOND), new IOException("gone"));
        send(AudioService.ACTION_PLAY, 1);

        assertTrue(service.isStopped());
        // The error broadcast names the track's title, and no notification remains.
        assertEquals("Unable to play Second", last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void aPassingFocusLossPausesUntilFocusReturnsAndALastingOneStops() {
        send(AudioService.ACTION_PLAY, 0);
        assertEquals(AudioService.FocusState.Have, service.focusState);

        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // With no resume pending, regaining focus leaves playback paused.
        service.setResumePending(false);
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());

        send(AudioService.ACTION_PLAY, 0);
        // After a lasting loss, regaining focus does not restart playback.
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
        assertFalse(service.isPlaying());
    }
}
