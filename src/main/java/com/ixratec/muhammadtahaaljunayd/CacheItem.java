/*
 * Holds the per-URI record an AudioCacheMap keeps, with public fields read and written directly,
 * and a CacheState enum whose labels come from a string array indexed by ordinal.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the state of one URI, whether its file is downloaded, the name of
 * that file in the cache directory, and a saved playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED;

        /** The state as a screen shows it, from R.array.cache_state_labels (in the enum's order). */
        public String getLabel(Context context) {
            return context.getResources().getStringArray(R.array.cache_state_labels)[ordinal()];
        }
    }

    /**
     * New items start at NONE, not downloaded, with no file name and progress 0.
     */
    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String fileName;
    public int progress;

    /** A stand-alone item in state NONE, for URIs that have no entry. */
    public static CacheItem empty() { return new CacheItem(); }
}
