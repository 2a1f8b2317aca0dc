/*
 * Holds two empty marker interfaces; the private constructor keeps the holder class itself from
 * being created.
 */
package com.ixratec.muhammadtahaaljunayd;

/**
 * Marks the screens that follow the player's events and state. The screens receive both through
 * the player's local broadcasts, so neither interface has methods.
 */
public final class PlaybackListeners {

    private PlaybackListeners() {
    }

    public interface PlaybackEventListener {
    }

    public interface PlaybackStateListener {
    }
}
