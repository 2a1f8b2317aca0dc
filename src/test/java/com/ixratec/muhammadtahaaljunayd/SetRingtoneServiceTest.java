/*
 * Drives SetRingtoneService.onHandleIntent directly, using the extras the app's screens send, and
 * checks three effects: the track copied into the public ringtones folder, a row inserted into the
 * media store, and the chosen default sound set through RingtoneManager. A content provider
 * registered under the media store authority records every inserted row. A local broadcast
 * receiver records every RINGTONE_SET or ERROR reply in arrival order. A failing read must produce
 * an ERROR reply and leave the rows and the defaults untouched.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The host's media store, reduced to the rows the service adds; its audio rows have a type. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Rows are kept in insertion order, so rows.get(0) is the first row the service added.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Each insert gets an id equal to the row count after adding it, so the first row's URI
         * ends in /1, the second in /2, and no two rows share an id.
         */
        @Override public Uri insert(Uri table, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(table, rows.size());
        }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        /**
         * Only insert and getType do any work here; query returns null and delete and update
         * report zero rows changed.
         */
        @Override public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    }

    private MediaStoreStandIn mediaStore;
    private SetRingtoneService service;
    /**
     * Holds the action of each local broadcast received, in arrival order. The tests compare it to
     * a one-element list, so a second reply of either kind fails them.
     */
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp() {
        // create(MediaStore.AUTHORITY) attaches the provider under the plain media authority,
        // which is where the service's insert goes.
        mediaStore = Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY).get();
        // RingtoneManager asks for the row's type under the user's authority.
        ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, mediaStore);
        service = Robolectric.setupService(SetRingtoneService.class);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // LocalBroadcastManager delivers through the main looper, which is why each test idles
        // that looper before reading replies.
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
    }

    /** The intent the audio and podcast screens send, with the track as a file on the device. */
    private Intent setSoundIntent(AudioItem item, int type) {
        Intent intent = new Intent(service, SetRingtoneService.class);
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.ixratec.muhammadtahaaljunayd.SetRingtoneService.RINGTONE_TYPE", type);
        return intent;
    }

    @Test
    public void aTrackSetAsRingtoneIsStoredMadeTheRingtoneAndReported() throws Exception {
        // The track starts in the service's private files directory, so the bytes found later in
        // the public ringtones folder can only come from the service's copy.
        File track = new File(service.getFilesDir(), "bell.mp3");
        byte[] sound = {1, 2, 3, 4, 5};
        FileOutputStream out = new FileOutputStream(track);
        out.write(sound);
        out.close();

        // Calling onHandleIntent on the test thread runs the work synchronously. Its effects are
        // complete when it returns, apart from delivery of the reply broadcast.
        service.onHandleIntent(setSoundIntent(
                new AudioItem(track.getAbsolutePath(), "Bell", "", AudioItem.Type.LOCAL), RingtoneManager.TYPE_RINGTONE));
        shadowOf(Looper.getMainLooper()).idle();

        // The copy keeps the source file name, bell.mp3, inside the public Ringtones directory.
        File stored = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "bell.mp3");
        assertArrayEquals(sound, Files.readAllBytes(stored.toPath()));
        assertEquals(stored.getAbsolutePath(), mediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(mediaStore.rows.get(0).getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_RINGTONE));
        // The alarm default staying null shows that only the type named in the intent,
        // TYPE_RINGTONE, is changed.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_ALARM));
        assertEquals(Arrays.asList(SetRingtoneService.RINGTONE_SET), replies);
    }

    @Test
    public void aTrackThatCannotBeReadIsReportedAsAnErrorAndChangesNothing() {
        // No file exists at this path, so the read fails; the test expects no row, no default
        // notification sound and a single ERROR reply.
        service.onHandleIntent(setSoundIntent(
                new AudioItem("/no/such/chime.mp3", "Chime", "", AudioItem.Type.LOCAL), RingtoneManager.TYPE_NOTIFICATION));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(mediaStore.rows.isEmpty());
        assertEquals(Arrays.asList(SetRingtoneService.ERROR), replies);
    }
}
