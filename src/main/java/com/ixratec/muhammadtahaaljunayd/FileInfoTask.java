/*
 * Reads the title, artist, album and year tags of one audio file and hands them to an
 * InfoCallback. doInBackground chooses how to open the location, readTags pulls the four tags, and
 * release frees the retriever whatever the outcome. onPostExecute then passes the result to the
 * callback, and that result is null on any failure.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of an audio file, executed with its http(s) address or local path. */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final InfoCallback callback;

    public FileInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... locations) {
        // Only the first location is read; any further arguments are ignored.
        String location = locations[0];
        if (location == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (location.startsWith("http://") || location.startsWith("https://")) {
                retriever.setDataSource(location, new HashMap<String, String>());
            } else {
                retriever.setDataSource(location.startsWith("file://") ? location.substring(7) : location);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot open surfaces as a runtime exception such as
            // IllegalArgumentException. It gives the same null result as a file without tags.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    /** Null when the file holds none of the four tags. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (title == null && artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(title, artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Releasing only frees native resources; a failure there changes no result.
        }
    }
}
