/*
 * An immutable holder for four tag strings, each set once by the constructor with no checks, so
 * any of them may be null.
 */
package com.ixratec.muhammadtahaaljunayd;

/** The tags read from an audio file: title, artist, album and year, each null when absent. */
public class TrackInfo {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
