/*
 * Extracts tags from one bundled asset in doInBackground and hands the result to the callback from
 * onPostExecute. Reading the tags and releasing the retriever are both delegated to FileInfoTask's
 * static helpers.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset, executed with the asset's file descriptor, which it closes. */
public class AssetInfoFetchTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final InfoCallback callback;

    public AssetInfoFetchTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out the asset's bytes inside the descriptor's file, which
            // can also hold other assets.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return FileInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A data source or tag read that throws yields null, and the callback receives that
            // null.
            return null;
        } finally {
            // The finally block runs on every path, so the descriptor passed to execute is always
            // closed and must not be used afterwards.
            FileInfoTask.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Nothing is left to do with the descriptor.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
