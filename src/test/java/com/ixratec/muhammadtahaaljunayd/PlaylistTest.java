/*
 * Checks the Playlist and AudioItem rules on small in-memory lists whose items use each URI as
 * both URI and title. It covers how next and previous move under each repeat mode and advance
 * reason, and what out-of-range indexes give. It also covers when two lists count as the same
 * playlist, how a track's type is chosen, that an AudioItem survives a Parcel, and that a
 * truncated playlist file fails its loader.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The playlist's rules that the screens and the playback service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Robolectric's application, needed for the resource arrays and for the private file the
     * loader test writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds an ASSET playlist with the given id; the current index is never set here, which the
     * range test reads back as -1.
     */
    private static Playlist playlist(String id, String... uris) {
        List<AudioItem> items = new ArrayList<>();
        for (String uri : uris) {
            items.add(new AudioItem(uri, uri, null, AudioItem.Type.ASSET));
        }
        Playlist playlist = new Playlist(items);
        playlist.id = id;
        return playlist;
    }

    @Test
    public void nextFollowsTheRepeatModeAtTheEndOfATrackButAUserSkipAlwaysWraps() {
        Playlist playlist = playlist("p", "a", "b");
        // From the last of two tracks, before any repeat mode is set, an automatic advance returns
        // false and stays put, while a manual skip wraps to the first track.
        playlist.setCurrentIndex(1);
        assertFalse(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK repeats the current track on an automatic advance, but a manual skip still
        // moves on, here from 0 to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS wraps the end back to 0, and previous from 0 wraps to the last index, 1.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void indexesOutOfRangeGiveNoItem() {
        Playlist playlist = playlist("p", "a", "b");
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        assertNull(playlist.getItem(2));
        // Five is past the end of a two-item list, so the index stays at -1; isCurrentIndex(-1) is
        // false even though -1 is what getCurrentIndex reports.
        playlist.setCurrentIndex(5);
        assertEquals(-1, playlist.getCurrentIndex());
        assertFalse(playlist.isCurrentIndex(-1));
        assertEquals(1, playlist.indexOfUri("b"));
        assertEquals(-1, playlist.indexOfUri("c"));
    }

    @Test
    public void shuffledPlaylistsStayTheSamePlaylistAndKeepTheirCurrentTrack() {
        Playlist playlist = playlist("p", "a", "b", "c", "d", "e", "f", "g", "h");
        playlist.setCurrentIndex(3);
        // Same id and the same URIs in reverse order make the same playlist, though not the same
        // order and not identical; a different id or fewer items breaks sameness.
        Playlist reversed = playlist("p", "h", "g", "f", "e", "d", "c", "b", "a");
        assertTrue(playlist.isSamePlaylist(reversed));
        assertFalse(playlist.hasSameOrder(reversed));
        assertFalse(playlist.isSamePlaylist(playlist("q", "a", "b", "c", "d", "e", "f", "g", "h")));
        assertFalse(playlist.isSamePlaylist(playlist("p", "a", "b")));
        assertFalse(playlist.isSamePlaylist(null));
        assertFalse(playlist.isIdenticalTo(reversed));

        // After shuffling, the current item is still the one that sat at index 3, and the list
        // still counts as the same playlist.
        playlist.shuffle();
        assertEquals("d", playlist.getCurrentItem().uri);
        assertTrue(playlist.isSamePlaylist(reversed));
    }

    @Test
    public void onlyASectionWithAFeedNeedsItsManagerToExpand() {
        assertTrue(Playlist.isExpandable(context, R.array.Podcast15158_track_types, R.array.Podcast15158_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio76359_track_types, R.array.Audio76359_track_files));
    }

    @Test
    public void trackTypesComeFromTheArrayOrElseFromTheUri() {
        // An explicit type name wins; with a null, empty or unknown name the type follows the URI:
        // REMOTE for an https URI, LOCAL for a path, ASSET for a bare file name.
        assertSame(AudioItem.Type.STREAM, AudioItem.Type.parse("Stream", "http://radio"));
        assertSame(AudioItem.Type.REMOTE, AudioItem.Type.parse(null, "https://host/a.mp3"));
        assertSame(AudioItem.Type.LOCAL, AudioItem.Type.parse("", "/sdcard/a.mp3"));
        assertSame(AudioItem.Type.ASSET, AudioItem.Type.parse("unknown", "a.wav"));
        AudioItem stream = new AudioItem("http://radio", "Radio", null, AudioItem.Type.STREAM);
        assertTrue(stream.isRemote() && stream.isLiveStream());
        assertFalse(stream.isDownloadable());
        assertFalse(AudioItem.areSame(null, stream));
        // Items with the same URI match even though their titles differ.
        assertTrue(AudioItem.areSame(stream, new AudioItem("http://radio", "Other", null, AudioItem.Type.STREAM)));
    }

    @Test
    public void anAudioItemCrossesAParcelWhole() {
        AudioItem item = new AudioItem("http://host/e.mp3", "Episode", "About", AudioItem.Type.REMOTE);
        item.artist = "Author";
        item.album = "Show";
        item.date = "Tue, 01 Dec 2020 10:00:00 +0000";
        item.duration = 61;
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds the parcel so the read starts at the written item rather than at its end.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertEquals(Arrays.asList(item.uri, item.title, item.description, item.artist, item.album, item.date),
                Arrays.asList(copy.uri, copy.title, copy.description, copy.artist, copy.album, copy.date));
        assertEquals(61, copy.duration);
        assertSame(AudioItem.Type.REMOTE, copy.type);
    }

    @Test
    public void anUnreadablePlaylistFileFailsTheLoad() throws Exception {
        try (FileOutputStream out = context.openFileOutput("bad_playlist.json", Context.MODE_PRIVATE)) {
            // A JSON array left open, so parsing must fail.
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.loadFile(context, "bad_playlist.json");
            // Reached only if loadFile returns normally; fail throws an AssertionError, which is
            // not an IOException, so the catch below does not swallow it.
            fail();
        } catch (IOException expected) {
            assertTrue(loader.hasFailed());
        }
    }
}
