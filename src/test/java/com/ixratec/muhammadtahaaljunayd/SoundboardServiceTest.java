/*
 * Exercises SoundboardService through onStartCommand with the soundboard's action intents,
 * checking playback state, position, current track and the foreground notification after each.
 * setUp registers every address with ShadowMediaPlayer so that preparing it succeeds, then creates
 * the service. It hands the service the two-track playlist from AudioServiceTest through its
 * binder. Each send then idles 300 ms so that preparation and the action have settled before the
 * assertions run.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import static com.ixratec.muhammadtahaaljunayd.AudioServiceTest.FIRST;
import static com.ixratec.muhammadtahaaljunayd.AudioServiceTest.LENGTH;
import static com.ixratec.muhammadtahaaljunayd.AudioServiceTest.SECOND;
import static com.ixratec.muhammadtahaaljunayd.AudioServiceTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    /**
     * Every action string is this prefix followed by a suffix such as PLAY, PAUSE or URL.
     */
    private static final String ACTION = "com.ixratec.muhammadtahaaljunayd.soundboard.action.";
    private static final String THIRD = "http://127.0.0.1/third.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private SoundboardService service;

    @Before
    public void setUp() {
        // MediaInfo(LENGTH, 200) gives each source a duration of LENGTH and a 200 ms preparation
        // delay. That is shorter than the 300 ms each send waits, so a sent PLAY is already
        // playing when it is checked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIRST), new MediaInfo(LENGTH, 200));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECOND), new MediaInfo(LENGTH, 200));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(THIRD), new MediaInfo(LENGTH, 200));
        service = Robolectric.buildService(SoundboardService.class).create().get();
        // setPlaylist is called on the instance reached through the binder's serviceReference, the
        // same path a bound client takes.
        SoundboardService bound = (SoundboardService) ((ServiceBinder) service.onBind(new Intent())).serviceReference.get();
        bound.setPlaylist(AudioServiceTest.twoTracks());
    }

    private void send(String action) {
        send(new Intent(ACTION + action, null, app, SoundboardService.class));
    }

    private void send(Intent intent) {
        // Every command is passed flags 0 and start id 1; only the intent varies between sends.
        service.onStartCommand(intent, 0, 1);
        idle(300);
    }

    private void playFirstFor(long millis) {
        send(new Intent(ACTION + "PLAY", null, app, SoundboardService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        idle(millis);
    }

    @Test
    public void playOfAPlayingSoundRestartsItFromTheStart() {
        // idle(5000) after PLAY moves playback to at least 5000 ms, the baseline against which the
        // restart is measured.
        playFirstFor(5000);
        assertTrue(service.getCurrentPosition() >= 5000);

        // A second PLAY for the same index, with no extra idle, must bring the position back under
        // 1000 ms. It must keep playing and keep the notification text "First (Playing)".
        playFirstFor(0);

        assertTrue(service.isPlaying());
        assertEquals("First", service.getCurrentItem().title);
        assertTrue(service.getCurrentPosition() < 1000);
        assertEquals("First (Playing)", notificationText());
    }

    @Test
    public void pauseAndPlayIfPausedAndPauseIfPlaying() {
        playFirstFor(0);
        send("PAUSE");
        assertTrue(service.isPaused());
        // Sending PAUSE_IF_PLAYING while paused and PLAY_IF_PAUSED while playing shows that each
        // command acts only in its named state and leaves the other state unchanged.
        send("PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());

        send("PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
        send("PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());

        send("PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
    }

    @Test
    public void skipRewindAndStop() {
        playFirstFor(5000);
        // REWIND starts from a position of at least 5000 ms and must bring it under 1000 ms.
        send("REWIND");
        assertTrue(service.getCurrentPosition() < 1000);

        send("SKIP");
        assertEquals("Second", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // STOP must end foreground mode as well as playback.
        send("STOP");
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void urlPlaysTheAddressOnItsOwn() {
        // The URL action carries the address as the intent's data instead of a track index. No
        // playlist item is then current, and the address itself serves as the title.
        send(new Intent(ACTION + "URL", Uri.parse(THIRD), app, SoundboardService.class));

        assertTrue(service.isPlaying());
        assertNull(service.getCurrentItem());
        assertEquals(THIRD, service.getTrackTitle());
        assertEquals(LENGTH, service.getDuration());
    }

    @Test
    public void audioBecomingNoisyPausesIt() {
        playFirstFor(0);

        // The broadcast goes through the application context, and 100 ms of idling must be enough
        // for the service to pause.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(100);

        assertTrue(service.isPaused());
    }

    private String notificationText() {
        return shadowOf(service).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
