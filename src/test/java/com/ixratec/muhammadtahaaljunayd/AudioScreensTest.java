/*
 * Each test runs once for each of the three dashboard sections. open() creates a fresh
 * AudioService, registers its binder for binds, opens the section from Dashboard_000 and builds
 * the screen from the started intent. handOn() then delivers every queued service intent: to the
 * bound AudioService, to a new SetRingtoneService, or to a new *_PlaylistManager IntentService,
 * with 100 ms of looper time after each. Rows are found by laying the list out at a fixed size so
 * that view holders exist. Expected titles and descriptions come from string arrays named after
 * the screen class. The media player reports 3000 ms for every source, which fixes the "0:03"
 * total and the seek bar maximum.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the three audio playlist screens, each screen opened from the dashboard, with
 * AudioService bound as the app binds it and the started services handed on by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {

    /** Dashboard positions of the three audio sections. */
    static final int[] SECTIONS = {0, 1, 2};
    /**
     * The duration the media player reports for every track; the screen also uses it, in
     * milliseconds, as the seek bar maximum.
     */
    static final int TRACK_MILLIS = 3000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on every open(), so it always refers to the service the current screen bound to.
     */
    private AudioService service;

    @Before
    public void setUp() {
        // The host's media player knows the bundled tracks: 3 s each.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(TRACK_MILLIS, 0));
    }

    /**
     * Advances the main looper's clock by millis and runs the posted and delayed tasks that fall
     * due in that time.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Opens the section the way the dashboard does, with a service of its own (the sections'
     * tracks have the same file names).
     */
    private Activity open(int section) throws Exception {
        service = Robolectric.buildService(AudioService.class).create().get();
        // The binder is registered before the dashboard opens the screen, so the screen's bind
        // during setup() receives this service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent(AudioService.ACTION_START, null, app, AudioService.class)));
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // openSection only starts an activity; the started intent is read back and built here, so
        // the screen receives the dashboard's extras.
        dashboard.openSection(section);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Creating the screen may queue playlist and service intents; they are run before the test
        // inspects the list.
        handOn();
        return screen;
    }

    /** Hands each service intent the screen started to its service, as the system would. */
    private void handOn() {
        Intent next;
        // Loops until the queue is empty, so services started while an earlier intent was handled
        // are handled too.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(next, 0, 1);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                // onHandleIntent runs directly on this thread, so the sound is already set when
                // handOn returns.
                Robolectric.buildService(SetRingtoneService.class, next).create().get().onHandleIntent(next);
            } else if (name.endsWith("_PlaylistManager")) {
                try {
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(android.app.IntentService.class), next)
                            .create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // Idling after each intent lets the broadcasts and posts it caused reach the screen
            // before the next intent is delivered.
            idle(100);
        }
        // The final idle also runs when the queue was empty, so click() always gives the screen
        // 100 ms.
        idle(100);
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static View row(Activity screen, int position) {
        RecyclerView list = list(screen);
        // Measuring and laying out at a fixed 1080×1920 creates view holders, which a list that
        // was never laid out lacks; only positions that fit in that area get one.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String[] titles(Activity screen) {
        String section = screen.getClass().getSimpleName();
        // The array is named after the screen class: a screen class X reads X_track_titles.
        return screen.getResources().getStringArray(
                screen.getResources().getIdentifier(section + "_track_titles", "array", screen.getPackageName()));
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        handOn();
    }

    /** Picks an entry of the row's long-press menu, built as the list builds it. */
    private void longPressMenu(Activity screen, int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row's createContextMenu fills this builder in the same way a long press would.
        row(screen, position).createContextMenu(menu);
        MenuItem chosen = null;
        // The last item whose title matches is chosen; if none matches, the assertion fails and
        // reports the wanted title.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull(screen.getString(title), chosen);
        // The chosen item goes straight to the activity, as it would when the user picks it.
        screen.onContextItemSelected(chosen);
        idle(100);
    }

    private void playRow(Activity screen, int position) {
        row(screen, position).performClick();
        handOn();
    }

    @Test
    public void theListShowsTheSectionsTracks() throws Exception {
        for (int section : SECTIONS) {
            Activity screen = open(section);
            String[] titles = titles(screen);
            // The row count equals the length of the title array, and each row shows the title at
            // its own index.
            assertEquals(titles.length, list(screen).getAdapter().getItemCount());
            for (int i = 0; i < titles.length; i++) {
                assertEquals(titles[i], ((TextView) row(screen, i).findViewById(R.id.title_text)).getText().toString());
            }
        }
    }

    @Test
    public void aTapPlaysThatTrackAndTheControlsShowItsTitleTimeAndDuration() throws Exception {
        for (int section : SECTIONS) {
            Activity screen = open(section);
            // Tapping row 1 instead of row 0 shows that the tapped index is used, not simply the
            // first track.
            playRow(screen, 1);

            assertTrue(service.isPlaying());
            assertEquals(titles(screen)[1], service.getCurrentItem().title);
            assertTrue(text(screen, R.id.track_title), text(screen, R.id.track_title).contains(titles(screen)[1]));
            // the notification reopens this section
            PendingIntent reopen = shadowOf(service).getLastForegroundNotification().contentIntent;
            assertNotNull(reopen);
            Intent opens = shadowOf(reopen).getSavedIntent();
            assertEquals(screen.getClass().getName(), opens.getComponent().getClassName());
            // The flag marks a launch that came from the notification.
            assertTrue(opens.getBooleanExtra("fromNotification", false));
            // TRACK_MILLIS, 3000, is formatted as 0:03.
            assertEquals("0:03", text(screen, R.id.time_total));
            idle(1000);
            // substring(2) removes "0:", so "0:01" gives 1. After 1000 ms of idling the label must
            // show at least 1 s and no more than the service's whole seconds.
            int shown = Integer.parseInt(text(screen, R.id.time_current).substring(2));
            assertTrue(shown >= 1 && shown <= service.getCurrentPosition() / 1000);
            // While playing, pause is shown and play is hidden.
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
            screen.finish();
        }
    }

    @Test
    public void playPauseStopPreviousAndNextDoWhatTheyName() throws Exception {
        for (int section : SECTIONS) {
            Activity screen = open(section);
            playRow(screen, 0);

            // Pausing swaps the visibility back, showing play.
            click(screen, R.id.pause);
            assertTrue(service.isPaused());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

            click(screen, R.id.play);
            assertTrue(service.isPlaying());

            click(screen, R.id.next);
            // next moves from track 0 to title 1 and keeps playing; prev then returns to title 0.
            assertEquals(titles(screen)[1], service.getCurrentItem().title);
            assertTrue(service.isPlaying());

            click(screen, R.id.prev);
            assertEquals(titles(screen)[0], service.getCurrentItem().title);

            // Stop is the options menu's.
            shadowOf(screen).clickMenuItem(R.id.stop);
            handOn();
            assertTrue(service.isStopped());
            // Stopping resets the current time label to 0:00.
            assertEquals("0:00", text(screen, R.id.time_current));
            screen.finish();
        }
    }

    @Test
    public void draggingTheSeekBarMovesPlayback() throws Exception {
        for (int section : SECTIONS) {
            Activity screen = open(section);
            playRow(screen, 0);
            SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
            // The bar's maximum is the track length in milliseconds.
            assertEquals(TRACK_MILLIS, seekBar.getMax());

            // Calling the listener with fromUser true is what a drag does. The label changes at
            // once, and the seek reaches the player after idling.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
            assertEquals("0:02", text(screen, R.id.time_current));
            idle(100);
            // The position starts at 2000 and has run for about 100 ms since then; the 2500 limit
            // allows for slack.
            assertTrue(service.getCurrentPosition() >= 2000 && service.getCurrentPosition() < 2500);
            screen.finish();
        }
    }

    @Test
    public void shuffleAndRepeatCycleAndShowTheirState() throws Exception {
        for (int section : SECTIONS) {
            Activity screen = open(section);
            playRow(screen, 0);
            ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
            ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);

            // One tap from the default state turns shuffle on.
            click(screen, R.id.indicator_shuffle);
            assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
            // A shuffle can leave track 0 in first place. Turning shuffle off and on again, up to
            // 20 times, shuffles again until the first item differs, so the label check below
            // means something.
            for (int tries = 0; tries < 20 && titles(screen)[0].equals(service.getPlaylist().getItem(0).title); tries++) {
                click(screen, R.id.indicator_shuffle);
                click(screen, R.id.indicator_shuffle);
            }
            // after the shuffle a tapped row plays the track its label names
            String label = ((TextView) row(screen, 0).findViewById(R.id.title_text)).getText().toString();
            playRow(screen, 0);
            assertEquals(label, service.getCurrentItem().title);
            // The indicator's tint while shuffle is on, to compare with its tint after shuffle is
            // turned off.
            Object shuffleOn = shuffle.getColorFilter();
            click(screen, R.id.indicator_shuffle);
            assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
            assertNotEquals(shuffleOn, shuffle.getColorFilter());

            // From OFF, repeat cycles through ONE_TRACK, ALL_TRACKS and back to OFF, and each step
            // has its own toast, icon and tint.
            click(screen, R.id.indicator_repeat);
            assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableId(repeat.getDrawable()));
            click(screen, R.id.indicator_repeat);
            assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
            assertEquals(R.drawable.ic_repeat_black_24dp, drawableId(repeat.getDrawable()));
            Object repeatAll = repeat.getColorFilter();
            click(screen, R.id.indicator_repeat);
            assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
            assertNotEquals(repeatAll, repeat.getColorFilter());
            screen.finish();
        }
    }

    /**
     * The resource id a drawable was created from, which tells the repeat-one icon apart from the
     * repeat-all icon.
     */
    private static int drawableId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void trackInfoShowsTheTracksTitleAndDetails() throws Exception {
        for (int section : SECTIONS) {
            Activity screen = open(section);
            longPressMenu(screen, 1, R.string.audio_context_menu_track_info);
            // The dialog appears only after work done off the main thread, so the loop sleeps 20
            // ms and idles 50 ms per round, up to 50 rounds, until an AlertDialog shows.
            for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
                Thread.sleep(20);
                idle(50);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(titles(screen)[1], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            String description = screen.getResources().getStringArray(screen.getResources().getIdentifier(
                    screen.getClass().getSimpleName() + "_track_descriptions", "array", screen.getPackageName()))[1];
            // The description is read from the X_track_descriptions array at the same index as the
            // title.
            assertEquals(description, ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
            // The artist heading is hidden for these tracks.
            assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
            dialog.dismiss();
            screen.finish();
        }
    }

    @Test
    public void shareOffersTheTracksText() throws Exception {
        for (int section : SECTIONS) {
            Activity screen = open(section);
            longPressMenu(screen, 0, R.string.audio_context_menu_share);
            // Share starts a send activity directly, and its text is listening_to filled in with
            // the track's title.
            Intent share = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("text/plain", share.getType());
            assertEquals(screen.getString(R.string.listening_to, titles(screen)[0]), share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void settingASoundAsksForThePermissionsItNeedsThenSetsIt() throws Exception {
        // The provider is registered under the media-store authority so that the media-store calls
        // made while setting the sound resolve to it.
        SetRingtoneServiceTest.MediaStoreStandIn mediaStore = Robolectric.buildContentProvider(
                SetRingtoneServiceTest.MediaStoreStandIn.class).create(MediaStore.AUTHORITY).get();
        ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, mediaStore);
        // External storage is reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // menus and types are paired by section index: section 0 sets the ringtone, 1 the
        // notification sound and 2 the alarm sound.
        int[] menus = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int section : SECTIONS) {
            // Each round starts with both permissions refused, so the whole request sequence runs
            // again.
            writeSettings(AppOpsManager.MODE_ERRORED);
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity screen = open(section);
            longPressMenu(screen, 0, menus[section]);

            // First the system-settings grant, on its own screen.
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(screen.getString(R.string.write_settings_permission_request),
                    ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
            // Confirming the dialog opens the system write-settings screen for a result.
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(100);
            Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            assertEquals("package:" + app.getPackageName(), settings.getDataString());
            // The grant is set before the result arrives, so the check the screen makes on return
            // finds it allowed.
            writeSettings(AppOpsManager.MODE_ALLOWED);
            shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

            // Then storage, asked at run time.
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
            // No service is started until storage has been granted.
            assertNull(shadowOf(app).peekNextStartedService());
            int code = shadowOf(screen).getLastRequestedPermission().requestCode;
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The result is delivered by hand, using the request's own code.
            screen.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[] {PackageManager.PERMISSION_GRANTED});
            handOn();

            // A default URI of that type exists once handOn has run SetRingtoneService.
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[section]));
            screen.finish();
        }
    }

    @Test
    public void aRefusedPermissionSetsNothing() throws Exception {
        for (int section : SECTIONS) {
            // Refused on the write-settings screen: the storage permission is never asked.
            writeSettings(AppOpsManager.MODE_ERRORED);
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity screen = open(section);
            longPressMenu(screen, 0, R.string.audio_context_menu_alarm_sound);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(100);
            // A cancelled result from the settings screen ends the sequence there.
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            assertNull(shadowOf(screen).getLastRequestedPermission());

            // Storage refused: nothing is started.
            writeSettings(AppOpsManager.MODE_ALLOWED);
            // With write settings now allowed, the same menu item goes straight to the storage
            // request.
            longPressMenu(screen, 0, R.string.audio_context_menu_alarm_sound);
            int code = shadowOf(screen).getLastRequestedPermission().requestCode;
            screen.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[] {PackageManager.PERMISSION_DENIED});
            assertNull(shadowOf(app).peekNextStartedService());
            // No default alarm sound was set.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
            screen.finish();
        }
    }

    /** The user's answer on the system's write-settings screen. */
    private void writeSettings(int mode) {
        // Sets the write-settings app op for this uid and package to mode.
        shadowOf((AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void refreshReloadsTheList() throws Exception {
        for (int section : SECTIONS) {
            Activity screen = open(section);
            // The adapter is kept so the test can check that refresh reuses it but replaces its
            // items.
            PlaylistAdapter adapter = (PlaylistAdapter) list(screen).getAdapter();
            AudioItem before = adapter.getItem(0);
            shadowOf(screen).clickMenuItem(R.id.refresh);
            handOn();
            assertSame(adapter, list(screen).getAdapter());
            // A new AudioItem at row 0 shows that the list was reloaded, not just redrawn.
            assertNotSame(before, adapter.getItem(0));
            assertEquals(titles(screen).length, list(screen).getAdapter().getItemCount());
            assertEquals(titles(screen)[0], ((TextView) row(screen, 0).findViewById(R.id.title_text)).getText().toString());
            screen.finish();
        }
    }

    @Test
    public void aListThatComesBackReorderedKeepsThePlayingTrackCurrent() throws Exception {
        for (int section : SECTIONS) {
            Activity screen = open(section);
            playRow(screen, 1);
            String name = screen.getClass().getSimpleName();
            Playlist playing = service.getPlaylist();
            // Copies the playing list; rotating it left by one moves the playing track, title 1,
            // to index 0.
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < playing.size(); i++) {
                items.add(playing.getItem(i));
            }
            Collections.rotate(items, -1);
            Playlist reordered = new Playlist(items);
            // Keeping the same id and owner marks it as the same playlist in a new order.
            reordered.id = playing.id;
            reordered.ownerClassName = playing.ownerClassName;
            // Puts the reordered list into the manager of the matching section, so the broadcast
            // below hands it to the screen.
            for (PlaylistManagerTest.Manager manager : PlaylistManagerTest.ALL) {
                if (manager.section.equals(name)) {
                    manager.setPlaylist.accept(reordered);
                }
            }
            // The action is built from APP, the screen name and the manager's broadcast suffix.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                    PlaylistManagerTest.APP + name + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED").addCategory(Intent.CATEGORY_DEFAULT));
            idle(100);

            // The service now plays the reordered list, and its current item is still title 1, now
            // at index 0.
            assertSame(reordered, service.getPlaylist());
            assertEquals(name, titles(screen)[1], reordered.getCurrentItem().title);
            screen.finish();
        }
    }

    @Test
    public void aTrackIndexTheListDoesNotHoldReportsItsError() throws Exception {
        for (int section : SECTIONS) {
            Activity screen = open(section);
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            // The item is built here instead of coming from a row's long press, so no row position
            // belongs to it.
            MenuItem share = menu.add(4, 99, 0, R.string.audio_context_menu_share);
            screen.onContextItemSelected(share);
            // The screen shows the error toast and starts neither an activity nor a service.
            assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(screen).getNextStartedActivity());
            assertNull(shadowOf(app).peekNextStartedService());
        }
    }
}
