/*
 * An immutable value for one status reply. The constructor takes currentListeners first and
 * streamStatus second, which is not the order the fields are declared in, so arguments must be
 * matched to the parameters carefully.
 */
package com.ixratec.muhammadtahaaljunayd;

/**
 * A live stream's status as its Shoutcast server reports it: whether the stream is up, its
 * listener counts, bit rate and the song now playing. empty() is the shared "no metadata" value;
 * callers compare against it by identity.
 */
public class TrackMetadata {

    /**
     * A single shared instance lets callers test for "no metadata" with ==, which a newly built
     * all-zero value would fail.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while the stream is online. */
    public final int streamStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * The parameter order differs from the field order: listeners, status, peak, max, unique,
     * bitrate, title.
     */
    public TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as empty, which keeps getSongTitle from ever returning null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The title of the song the stream is playing; never null, "" when unknown. */
    public String getSongTitle() {
        return songTitle;
    }
}
