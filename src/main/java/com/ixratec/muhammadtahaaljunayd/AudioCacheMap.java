/*
 * Keeps per-URI download records (state, downloaded flag, file name and progress) in an
 * access-ordered LinkedHashMap. Reads as well as writes mark an entry as recently used, and the
 * least recently used entry is evicted first. Every map operation runs under this object's lock.
 * statusListener is called after the lock is released, while removalListener is called during an
 * eviction. Maps are saved as a JSON array in recency order and rebuilt in that order by readFrom,
 * so the eviction order survives a save and load.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by URI, in least-recently-used order. Past its capacity
 * the oldest item is dropped and its downloaded file deleted. Screens read it from worker threads,
 * so every access is synchronized.
 */
public class AudioCacheMap {

    public interface CacheRemovalListener {
        void onRemoved(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0 every insert evicts itself at once, so EMPTY never keeps an item. Setters on
     * it change only a detached item, although setStatus still reaches statusListener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheStateListener.CacheStatusCallback statusListener;
    public CacheRemovalListener removalListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final CacheRemovalListener removalListener) {
        this.capacity = capacity;
        this.removalListener = removalListener;
        // The third argument turns on access order: get() moves an entry to the young end, while
        // containsKey() does not.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // Checked after each insert. With capacity 3, a fourth distinct key makes size 4,
                // so the eldest entry is dropped.
                if (size() <= AudioCacheMap.this.capacity) { return false; }
                final CacheItem item = eldest.getValue();
                if (item.downloaded && item.fileName != null) {
                    final File file = new File(getCacheDirectory(), item.fileName);
                    // A file that is already gone counts as deleted.
                    final boolean deleted = !file.exists() || file.delete();
                    if (AudioCacheMap.this.removalListener != null) {
                        // Runs inside the put that caused the eviction, so when a synchronized
                        // setter triggers it, the listener runs while this map's lock is held.
                        AudioCacheMap.this.removalListener.onRemoved(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                // Items without a downloaded file are dropped too, just without a listener call.
                return true;
            }
        };
    }

    /**
     * Not synchronized itself: callers hold this map's lock. The exception is fromJson, which
     * works on a map not yet returned to anyone.
     */
    private CacheItem itemFor(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(final String key) { return key != null && items.containsKey(key); }

    /** Creates the item when needed; every call is reported to statusListener. */
    public void setStatus(final String key, final CacheItem.CacheState status) {
        // The lock covers only the write. The listener is read once into a local and called after
        // the lock is released, so it can call back into this map.
        synchronized (this) { itemFor(key).state = status; }
        final CacheStateListener.CacheStatusCallback listener = statusListener;
        if (listener != null) { listener.onStatusChanged(key, status); }
    }

    /** The downloaded flag. */
    public synchronized void setItemFlag(final String key, final boolean flag) { itemFor(key).downloaded = flag; }

    public synchronized CacheItem.CacheState getStatus(final String key) {
        final CacheItem item = items.get(key);
        // Uses get(), so asking for a status also marks the item as recently used. An unknown key
        // gives NONE without creating an item.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized int getProgress(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(final String key, final int progress) { itemFor(key).progress = progress; }

    public void setProgressWithStatus(final String key, final int progress, final CacheItem.CacheState status) {
        // Progress is written before setStatus, so the status listener already sees the new
        // progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** The audio folder in the app's external files folder, or in its internal one without it. */
    public String getCacheDirectory() {
        return new File(NetworkState.getStorageFolder(), "audio_cache").getPath();
    }

    /** The item itself, or an empty item for an unknown key. */
    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(final String key) {
        final CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * The file of a key's item. Screens also pass an item's fileName, which is answered with that
     * name in the cache directory. "" for an item without a file, or an unknown key.
     */
    public synchronized String getFilePath(final String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        final String name = item != null ? item.fileName : key;
        if (name == null || name.length() <= 0 || (item == null && name.indexOf('/') >= 0)) { return ""; }
        return new File(getCacheDirectory(), name).getPath();
    }

    public synchronized String getFileName(final String key) {
        final CacheItem item = items.get(key);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /** A file in the cache directory named after the URI's last segment, prefixed by its hash. */
    public String buildPath(final String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() <= 0) { name = "audio"; }
        // The hex hash keeps apart different URIs that share a last segment. Characters other than
        // letters, digits, '.', '_' and '-' become '_', so a last segment "a b.mp3" gives
        // "<hash>_a_b.mp3". A negative hashCode prints as eight hex digits with no sign.
        name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), name).getPath();
    }

    /** Keeps the file's name; the file lives in the cache directory. */
    public synchronized void setFilePath(final String key, final String path) { itemFor(key).fileName = new File(path).getName(); }

    /** Copies the other map's items in; they replace items of the same key here. */
    public void mergeFrom(final AudioCacheMap other) {
        final List<Map.Entry<String, CacheItem>> entries;
        // The other map is copied under its own lock, which is released before this map's lock is
        // taken, so the two locks are never held together.
        synchronized (other) { entries = new ArrayList<>(other.items.entrySet()); }
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : entries) {
                final CacheItem source = entry.getValue();
                // Copying fields into this map's own item keeps the two maps from sharing
                // CacheItem objects. Creating the item can evict this map's eldest entry.
                final CacheItem copy = itemFor(entry.getKey());
                copy.state = source.state;
                copy.downloaded = source.downloaded;
                copy.fileName = source.fileName;
                copy.progress = source.progress;
            }
        }
    }

    /** Writes the items to a cache file. */
    void writeTo(final File file) throws IOException, JSONException {
        // The JSON is built under the lock and written outside it. FileOutputStream truncates an
        // existing file, and try-with-resources closes it even on failure.
        final String json = toJson();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            writer.write(json);
        }
    }

    /** A map of the given capacity holding a cache file's items. */
    static AudioCacheMap readFrom(final File file, final int capacity) throws IOException, JSONException {
        final StringBuilder json = new StringBuilder();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            final char[] buffer = new char[8192];
            int count;
            // Reads until read returns -1, appending only the characters each call filled.
            while ((count = reader.read(buffer)) >= 0) { json.append(buffer, 0, count); }
        }
        return fromJson(json.toString(), capacity);
    }

    private synchronized String toJson() throws JSONException {
        final JSONArray array = new JSONArray();
        // Iteration runs from least to most recently used, so the array keeps that order and
        // readFrom rebuilds the same recency.
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            final JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            // The state is stored by enum constant name, and fromJson's valueOf throws
            // IllegalArgumentException for a name that is no longer a constant.
            object.put("state", item.state.name());
            object.put("downloaded", item.downloaded);
            // Omitted when null; optString with a null fallback restores null when reading.
            if (item.fileName != null) { object.put("fileName", item.fileName); }
            object.put("progress", item.progress);
            array.put(object);
        }
        return array.toString();
    }

    private static AudioCacheMap fromJson(final String json, final int capacity) throws JSONException {
        // There is no removal listener here, so evictions while reading go unreported. Once each
        // new key pushes the map past capacity, the earliest entries read are evicted. Those
        // flagged downloaded with a file name also have their files deleted.
        final AudioCacheMap map = new AudioCacheMap(capacity, null);
        final JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            final JSONObject object = array.getJSONObject(i);
            final CacheItem item = map.itemFor(object.getString("key"));
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            // Missing fields fall back to false and 0.
            item.downloaded = object.optBoolean("downloaded");
            item.fileName = object.optString("fileName", null);
            item.progress = object.optInt("progress");
        }
        return map;
    }
}
