/*
 * Two constants with no fields, so each value is fully described by its name.
 */
package com.ixratec.muhammadtahaaljunayd;

/** How a podcast episode is played: streamed at once, or downloaded into the cache first. */
public enum PlayerType {
    STREAM, DOWNLOAD
}
