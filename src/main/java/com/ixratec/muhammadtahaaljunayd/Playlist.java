/*
 * Holds a list of AudioItems with a current index and the repeat and shuffle modes that steer next
 * and previous. Builder makes a playlist straight from parallel string-array resources and skips
 * feed entries. PlaylistExpander makes one from the same arrays but downloads each feed and turns
 * its episodes into remote items. PlaylistLoader writes a playlist to a private JSON file and
 * reads it back in two steps, loadFile then createPlaylist. Expander and loader keep volatile
 * started, finished and cancel flags so another thread can watch or stop them.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one section with its current index and play modes. A screen builds it from its
 * resource arrays ({@link Builder}); a playlist manager expands feed entries into episodes
 * ({@link PlaylistExpander}) and saves and loads it as JSON in the app's files
 * ({@link PlaylistLoader}).
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC, MANUAL }

    /** Why the playlist moves on: a user's skip, or the end of the track playing. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    /** Sub-folder of the assets that holds the asset tracks. */
    public String folder;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String category;
    /** Class name of the screen that owns the playlist, and its simple name. */
    public String ownerClassName;
    /**
     * Starts empty rather than null, and setOwnerClassName keeps it non-null by turning a null
     * class name into "".
     */
    public String ownerName = "";
    public ExpandMode expandMode;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** What the playback service was doing with this playlist when it was last handed over. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The list is kept as given, not copied, and shuffle reorders it in place; Builder and
     * PlaylistExpander hand over fresh copies.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex maps any out-of-range index to -1.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    void setOwnerClassName(String className) {
        ownerClassName = className;
        // The simple name is whatever follows the last dot, so "a.b.Main" gives "Main". With no
        // dot, lastIndexOf gives -1 and the whole name is kept.
        ownerName = className == null ? "" : className.substring(className.lastIndexOf('.') + 1);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 guard means "no current track" never matches, even when -1 is asked about.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // A null uri matches nothing and returns -1 at once; items whose uri is null never equal a
        // given uri.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves to the track before the current one, from the first to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // From no current track (-1) or the first, it goes to the last. With 3 items, 0 gives
            // 2 and 2 gives 1.
            currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        }
    }

    /**
     * Moves to the next track. At the end of a track (AUTOMATIC) ONE_TRACK stays on it, and past
     * the last track only ALL_TRACKS starts again; a user's skip always wraps round.
     *
     * @return false when playback has reached the end of the list.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeating one track needs a current one; at -1 the call falls through and selects index
        // 0.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // From -1 this picks index 0, so next also starts a playlist that has no current track
        // yet.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // Take 3 items at index 2. A skip goes to 0; an end of track goes to 0 only under
        // ALL_TRACKS, and otherwise returns false with the index left at 2.
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // Shuffles the backing list itself, which is the list handed to the constructor.
        Collections.shuffle(items);
        if (current != null) {
            // indexOf uses AudioItem's equals and returns the first match.
            currentIndex = items.indexOf(current);
        }
    }

    /** The same playlist: the same id and the same tracks, in any order. */
    public boolean isSamePlaylist(Playlist other) {
        // Ids compare null-safely: two null ids count as equal, and one null id against a set one
        // as different.
        if (other == null || (id == null ? other.id != null : !id.equals(other.id))) {
            return false;
        }
        // Comparing sorted URI lists ignores order but not count. So [a, b] matches [b, a], while
        // [a, a, b] does not match [a, b].
        return sortedUris().equals(other.sortedUris());
    }

    /** The very same instance. */
    public boolean isIdenticalTo(Object other) {
        return this == other;
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Only URIs are compared; titles and other item fields may differ.
        return other != null && uris().equals(other.uris());
    }

    /** Playlists keep all their state in their instances; there is nothing shared to refresh. */
    public static void verifyState() {
    }

    private List<String> uris() {
        List<String> uris = new ArrayList<>();
        for (AudioItem item : items) {
            uris.add(item.uri);
        }
        return uris;
    }

    private List<String> sortedUris() {
        List<String> uris = uris();
        // String.valueOf turns a null uri into "null", so sorting never throws on items without a
        // uri.
        Collections.sort(uris, (a, b) -> String.valueOf(a).compareTo(String.valueOf(b)));
        return uris;
    }

    /**
     * True when the section's tracks must be expanded by its playlist manager: a track of the
     * type FEED names a podcast feed whose episodes are fetched.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // The files array drives the loop; a shorter types array gives null for the missing types,
        // and parse decides from the file alone.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.Type.parse(i < types.length ? types[i] : null, files[i]) == AudioItem.Type.FEED) {
                return true;
            }
        }
        return false;
    }

    private static String at(String[] values, int index) {
        // Tolerates a null or short array, so titles, descriptions and types may have fewer
        // entries than files.
        return values != null && index < values.length ? values[index] : null;
    }

    /** A screen's playlist built at once from its resource arrays; feed entries are left out. */
    public static class Builder {
        public String id;
        /** The asset sub-folder, the playlist's folder. */
        public String path;
        public String ownerClassName;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        /** A screen that builds its playlist owns it unless ownerClassName names another. */
        public Builder(Context context) {
            // A context that is not an Activity, such as the application, leaves the owner null.
            ownerClassName = context instanceof Activity ? context.getClass().getName() : null;
        }

        public Builder withResources(Context context, int filesArrayRes, int titlesArrayRes,
                int descriptionsArrayRes, int typesArrayRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesArrayRes);
            String[] titles = resources.getStringArray(titlesArrayRes);
            String[] descriptions = resources.getStringArray(descriptionsArrayRes);
            String[] types = resources.getStringArray(typesArrayRes);
            // files sets the length; the other arrays are read through at, so shorter ones give
            // null fields.
            for (int i = 0; i < files.length; i++) {
                AudioItem.Type type = AudioItem.Type.parse(at(types, i), files[i]);
                // FEED entries need a network fetch, so the builder leaves them out; only
                // PlaylistExpander keeps them.
                if (type != AudioItem.Type.FEED) {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
            }
            return this;
        }

        public Playlist build() {
            // Hands out a copy, so adding resources after build does not change playlists already
            // built.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.folder = path;
            playlist.setOwnerClassName(ownerClassName);
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The shuffle happens at build time while the current index is still -1, so no track
            // is held in place.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * A manager's expansion of the resource arrays: plain tracks are kept, and each FEED track's
     * RSS feed is fetched and gives one remote item per episode with an audio enclosure. Runs on
     * the manager's worker thread; cancel() may come from another thread.
     */
    public static class PlaylistExpander {
        public final String id;
        public final String title;
        public String folder;
        public String ownerClassName;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String category;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so a thread calling cancel, isPending or isRunning sees the worker's updates.
         * connection holds the feed being read so that cancel can disconnect it.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set before any work, so isPending turns false even when cancel came first and the
            // loop does nothing.
            started = true;
            try {
                // Cancel is checked before each entry; a feed already being read stops in
                // parseFeed's loop or through the disconnect.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.parse(at(types, i), files[i]);
                    if (type == AudioItem.Type.FEED) {
                        addFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // An I/O or parse error in any one feed marks the whole expansion failed. Errors
                // that follow a cancel are expected and not printed.
                if (!cancelled) {
                    e.printStackTrace();
                }
                failed = true;
            } catch (RuntimeException e) {
                // A connection cut by cancel() can fail inside the HTTP client with a runtime
                // exception (the JDK's client, for one, throws a NullPointerException).
                if (!cancelled) {
                    // Without a cancel the runtime exception propagates to the caller; the finally
                    // block still sets finished.
                    throw e;
                }
                failed = true;
            } finally {
                finished = true;
            }
            return this;
        }

        /** The expanded playlist, or null when cancelled or a feed could not be read. */
        public Playlist build() {
            // Failure outweighs the items already gathered, so one unreadable feed gives no
            // playlist at all.
            if (cancelled || failed) {
                return null;
            }
            // Unlike Builder, no modes are copied: repeat and shuffle keep the Playlist defaults
            // and expandMode stays null.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.folder = folder;
            playlist.setOwnerClassName(ownerClassName);
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.category = category;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
            // The field is read once into a local so that the worker clearing it between the null
            // check and disconnect cannot cause a NullPointerException.
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // A cancelled expander that never started is neither pending nor running.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        private void addFeed(String address) throws IOException, XmlPullParserException {
            HttpURLConnection feedConnection = (HttpURLConnection) new URL(address).openConnection();
            // Allows 15 seconds for connecting and 15 for each read; a timeout surfaces as an
            // IOException and fails the expansion.
            feedConnection.setConnectTimeout(15000);
            feedConnection.setReadTimeout(15000);
            // Published before the request is made, so cancel can cut even a pending connect or a
            // slow response.
            connection = feedConnection;
            try {
                // Any status other than 200 fails the feed.
                if (feedConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Feed " + address + " answered " + feedConnection.getResponseCode());
                }
                InputStream in = feedConnection.getInputStream();
                try {
                    parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting, so a later cancel does not touch a finished
                // connection.
                connection = null;
                feedConnection.disconnect();
            }
        }

        /** Reads an RSS 2.0 feed: channel details fill what the playlist lacks, items give tracks. */
        private void parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, prefixed names such as "itunes:image" arrive whole and are
            // matched as plain strings.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            String channelTitle = null;
            AudioItem item = null;
            boolean inImage = false;
            // Stops at the document's end or at a cancel; a cancelled parse leaves the items found
            // so far, and build discards them.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                    event = parser.next()) {
                // getName gives null for text events; only START_TAG and END_TAG are acted on.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    // A new item takes the channel title as album and the channel author as
                    // artist, as far as these have been read. An itunes:author inside the item
                    // later replaces the artist.
                    if ("item".equals(name)) {
                        item = new AudioItem(null, null, null, AudioItem.Type.REMOTE);
                        item.album = channelTitle;
                        item.artist = author;
                    } else if ("image".equals(name)) {
                        inImage = true;
                    } else if ("enclosure".equals(name) && item != null) {
                        // Only an enclosure inside an item with an audio type such as "audio/mpeg"
                        // sets the uri; a video enclosure leaves the item without one.
                        String type = parser.getAttributeValue(null, "type");
                        if (type != null && type.startsWith("audio")) {
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if ("itunes:image".equals(name) && item == null && imageUrl == null) {
                        // Only an image outside any item counts, and the first image URL found
                        // wins over later ones, including an image/url block.
                        imageUrl = parser.getAttributeValue(null, "href");
                    } else if (item != null) {
                        // Inside an item every other tag goes to readItemField, so an item's own
                        // title never reaches the channel fields.
                        readItemField(parser, name, item);
                    } else if (!inImage) {
                        // Channel fields are read outside items and image blocks. The channel
                        // title is kept locally for the items' album, not copied into the
                        // playlist's title.
                        String text = readChannelField(parser, name);
                        if ("title".equals(name)) {
                            channelTitle = text;
                        }
                    } else if ("url".equals(name) && imageUrl == null) {
                        // Inside an image block only url is read, so the image's own title and
                        // link cannot overwrite the channel's.
                        imageUrl = parser.nextText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name)) {
                        // Items without an audio enclosure are dropped when they close.
                        if (item != null && item.hasUri()) {
                            items.add(item);
                        }
                        item = null;
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                }
            }
        }

        private static void readItemField(XmlPullParser parser, String name, AudioItem item)
                throws IOException, XmlPullParserException {
            if ("title".equals(name)) {
                // nextText needs a text-only element; a nested element inside one of these tags
                // throws XmlPullParserException and fails the expansion.
                item.title = parser.nextText().trim();
            } else if ("description".equals(name) || ("itunes:summary".equals(name) && item.description == null)) {
                // A description tag always overwrites. itunes:summary is taken only while no
                // description has been read, so a later description replaces an earlier summary.
                item.description = parser.nextText().trim();
            } else if ("pubDate".equals(name)) {
                item.date = parser.nextText().trim();
            } else if ("itunes:author".equals(name)) {
                item.artist = parser.nextText().trim();
            } else if ("itunes:duration".equals(name)) {
                item.duration = parseDuration(parser.nextText().trim());
            }
        }

        /** Reads a channel field into what the template left empty; returns the text read. */
        private String readChannelField(XmlPullParser parser, String name)
                throws IOException, XmlPullParserException {
            if ("title".equals(name) || "description".equals(name) || "link".equals(name)
                    || "itunes:author".equals(name) || "category".equals(name)) {
                String text = parser.nextText().trim();
                // Each channel field fills only a gap, so values the manager set before expanding,
                // or the first occurrence in the feed, are kept.
                if ("description".equals(name) && description == null) {
                    description = text;
                } else if ("link".equals(name) && link == null) {
                    link = text;
                } else if ("itunes:author".equals(name) && author == null) {
                    author = text;
                } else if ("category".equals(name) && category == null) {
                    category = text;
                }
                // Returns the text for every listed field, title included, even when nothing was
                // stored.
                return text;
            }
            return null;
        }

        /** "1:02:03", "02:03" or "123" as seconds; 0 when unreadable. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                // Each part multiplies the total by 60 before adding. "1:02:03" gives
                // (1*60+2)*60+3 = 3723, "02:03" gives 123, and "123" stays 123.
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                // Any non-numeric part, as in "1:0x", makes the whole value 0. An empty string
                // also gives 0, since it splits into one empty part.
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Saves a playlist to, and loads it from, a JSON file in the app's files. The file holds the
     * time it was saved, which the managers compare with their maximum age.
     */
    public static class PlaylistLoader {
        public enum CancelMode { NONE, CANCEL }

        /** Set to CANCEL to stop a load under way; a cancelled load gives no playlist. */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;

        /**
         * playlist is what saveFile writes; json is what loadFile read and createPlaylist turns
         * into a playlist.
         */
        private Playlist playlist;
        private JSONObject json;
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void loadFile(Context context, String filename) throws IOException {
            // Set even for a load cancelled at once, so isPending turns false.
            started = true;
            try {
                // A cancelled load returns quietly, leaving json and timestamp as they were.
                if (isCancelled()) {
                    return;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                FileInputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    // Cancel is checked after each read of up to 8192 bytes.
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                // The bytes are decoded as UTF-8 only once complete, so a character split across
                // two reads stays whole.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp fails like any other malformed JSON.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                // Only malformed JSON sets failed; I/O errors such as a missing file pass through
                // with failed left false.
                failed = true;
                throw new IOException("Unreadable playlist " + filename, e);
            } finally {
                finished = true;
            }
        }

        /** The playlist read by loadFile. */
        public Playlist createPlaylist(Context context) throws IOException {
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject itemJson = array.getJSONObject(i);
                    // The null fallbacks keep absent fields null. A missing or unknown type throws
                    // and fails the whole load.
                    AudioItem item = new AudioItem(itemJson.optString("uri", null), itemJson.optString("title", null),
                            itemJson.optString("description", null), AudioItem.Type.valueOf(itemJson.getString("type")));
                    item.artist = itemJson.optString("artist", null);
                    item.album = itemJson.optString("album", null);
                    item.year = itemJson.optString("year", null);
                    item.date = itemJson.optString("date", null);
                    // A missing duration reads as 0.
                    item.duration = itemJson.optInt("duration");
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.folder = json.optString("folder", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.link = json.optString("link", null);
                loaded.category = json.optString("category", null);
                // Also derives ownerName from the stored class name.
                loaded.setOwnerClassName(json.optString("ownerClassName", null));
                // The two modes and the playback state must be present and spell enum names;
                // otherwise getString or valueOf throws and the load fails.
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
                // An index beyond the loaded list becomes -1 through setCurrentIndex.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException("Unreadable playlist", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the time now. */
        public void saveFile(Context context, String filename) throws IOException {
            started = true;
            try {
                JSONObject out = new JSONObject();
                // This save time is what loadFile reads back as timestamp.
                out.put("timestamp", System.currentTimeMillis());
                // JSONObject.put with a null value removes the key, so null fields are left out of
                // the file and read back as null through optString's fallback.
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("imageUrl", playlist.imageUrl);
                out.put("link", playlist.link);
                out.put("category", playlist.category);
                out.put("ownerClassName", playlist.ownerClassName);
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("playbackState", playlist.playbackState.name());
                // Written raw, so -1 for no current track is stored as is.
                out.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("uri", item.uri);
                    itemJson.put("title", item.title);
                    itemJson.put("description", item.description);
                    itemJson.put("artist", item.artist);
                    itemJson.put("album", item.album);
                    itemJson.put("year", item.year);
                    itemJson.put("date", item.date);
                    itemJson.put("duration", item.duration);
                    itemJson.put("type", item.type.name());
                    array.put(itemJson);
                }
                out.put("items", array);
                // MODE_PRIVATE replaces any earlier file of the same name.
                FileOutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                // Only JSON errors set failed; an I/O error while writing passes through with
                // failed left false.
                failed = true;
                throw new IOException("Playlist not saved", e);
            } finally {
                finished = true;
            }
        }
    }
}
