package com.ixratec.muhammadtahaaljunayd;

/** Receives the tags of a file, read by AssetInfoFetchTask or FileInfoTask, on the main thread. */
public interface InfoCallback {

    /** info is null when the file could not be read or holds no tags. */
    void onTrackInfo(TrackInfo info);
}
