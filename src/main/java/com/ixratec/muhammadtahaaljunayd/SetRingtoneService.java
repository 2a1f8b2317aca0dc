/*
 * Handles each request on the IntentService worker thread, one after another. onHandleIntent
 * copies the track through open into the folder soundsFolder picks. It registers the copy with
 * addToMediaStore and sets the returned row as the default for the type, and any failure ends in
 * the ERROR broadcast.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the phone's ringtone, notification sound or alarm sound: copies it into the
 * shared Ringtones, Notifications or Alarms folder, adds it to the media store as that kind of
 * sound and makes it the default. Reports back with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.ixratec.muhammadtahaaljunayd.SetRingtoneService.";
    /** The AudioItem to set. */
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** The playlist's asset folder, for an asset track. */
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /**
     * Broadcast action sent after the default was set; it carries no extras.
     */
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result;
        try {
            File file = copyToSoundsFolder(item, folder, type);
            // The default is set only after the copy and the media-store row both succeed, so a
            // failure leaves the earlier default in place.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(file, item, type));
            result = RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            result = ERROR;
        }
        // Exactly one broadcast is sent per request, success or not.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    private File copyToSoundsFolder(AudioItem item, String folder, int type) throws IOException {
        if (item.isLiveStream()) {
            throw new IOException("a live stream has no end to copy");
        }
        File directory = Environment.getExternalStoragePublicDirectory(soundsFolder(type));
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(directory, name != null && name.length() > 0 ? name : item.title);
        InputStream in = open(item, folder);
        // The nested finally blocks close out before in, and close in even when creating the
        // output file fails.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * Picks the source by kind: an asset is read from the app's assets, under folder when one is
     * given; a local item is read from its file path; anything else is read from its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Folder "sounds" with uri "a.mp3" gives "sounds/a.mp3"; a null or empty folder uses
            // the uri alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isLocal()) {
            return new FileInputStream(item.uri.startsWith("file://") ? item.uri.substring(7) : item.uri);
        }
        return new URL(item.uri).openStream();
    }

    /** The media-store row for the copy, made anew so it carries this kind of sound. */
    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        // The MIME type is guessed from the file's extension; when none is known, audio/mpeg is
        // stored.
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // At most one of the three sound flags is true, the one matching type, and IS_MUSIC is
        // false for every copy.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Rows that already point at this path are removed first, so setting the same file again
        // leaves one row carrying the new sound flags.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri row = getContentResolver().insert(table, values);
        // A null row from insert becomes an IOException, so the caller reports ERROR.
        if (row == null) {
            throw new IOException("the media store did not take " + path);
        }
        return row;
    }

    /**
     * Maps a sound type to its shared folder; any type other than notification or alarm uses the
     * Ringtones folder.
     */
    private static String soundsFolder(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
