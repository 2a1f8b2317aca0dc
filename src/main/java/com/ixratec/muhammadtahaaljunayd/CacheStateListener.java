/*
 * Lets callers query a URI's cache state and saved progress, and receive state changes through the
 * nested callback.
 */
package com.ixratec.muhammadtahaaljunayd;

/** Answers the cache state and saved progress of a URI. */
public interface CacheStateListener {

    CacheItem.CacheState getStatus(String fromUri);

    int getProgress(String fromUri);

    interface CacheStatusCallback {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }
}
