package com.ixratec.muhammadtahaaljunayd;

/**
 * One entry of an AudioCacheMap: the state of one URI, whether its file is downloaded, the name of
 * that file in the cache directory, and a saved playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String fileName;
    public int progress;

    /** A stand-alone item in state NONE, for URIs that have no entry. */
    public static CacheItem empty() { return new CacheItem(); }
}
