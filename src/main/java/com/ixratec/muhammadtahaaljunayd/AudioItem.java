/*
 * Describes one playable track: its uri, its display fields, and a Type that decides how it is
 * played, downloaded or matched. Two items count as the same track when their uris match. It is
 * Parcelable so it can travel in intents, such as AudioService's state broadcasts.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a file on the device, a remote file (a podcast
 * episode's enclosure) or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Where a track's uri points; read from a section's R.array *_track_types. */
    public enum Type {
        ASSET, LOCAL, REMOTE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type named in a track-types array; unnamed or unknown types follow the uri. */
        static Type parse(String name, String uri) {
            // A name matches a constant ignoring case and surrounding spaces, so " stream " gives
            // STREAM. FEED can only be reached by name.
            if (name != null) {
                for (Type type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) {
                return REMOTE;
            }
            if (uri != null && (uri.startsWith("/") || uri.startsWith("file:"))) {
                return LOCAL;
            }
            return ASSET;
        }
    }

    /**
     * Every empty() call returns this one instance, so changing its public fields changes it for
     * all callers.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** Publication date as the feed gives it (RFC 822), or null. */
    public String date;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder item with an empty uri, matching no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        // Two nulls count as the same; a single null does not.
        return first == second || (first != null && first.isSameAs(second));
    }

    /** True when both items play the same uri. */
    public boolean isSameAs(AudioItem other) {
        // Only uris are compared, so items with different titles or types but the same uri match.
        // An item with a null uri matches nothing here.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean hasUri() {
        return uri != null && uri.length() > 0;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isLocal() {
        return type == Type.LOCAL;
    }

    public boolean isRemote() {
        // STREAM counts as remote too; FEED does not.
        return type == Type.REMOTE || type == Type.STREAM;
    }

    public boolean isLiveStream() {
        return type != null && type.isLiveStream();
    }

    /** A remote file can be downloaded into the cache; a live stream has no end to download. */
    public boolean isDownloadable() {
        return type == Type.REMOTE && hasUri();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match CREATOR's read order field for field.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so uri, title and description are read in
            // the order they were written. The type is filled in last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            String type = in.readString();
            // A null type round-trips as null; a name that is not a constant makes valueOf throw.
            item.type = type == null ? null : Type.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
