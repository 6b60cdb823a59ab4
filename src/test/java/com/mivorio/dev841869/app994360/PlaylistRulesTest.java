/*
 * Tests Playlist and its helper types directly, without any screen: index movement under repeat
 * and shuffle, comparison and lookup, the JSON round trip through PlaylistLoader, PlaylistExpander
 * failure and cancellation, and AudioItem parceling. Each test builds fresh lists through
 * playlist(), which loads Audio551942's four tracks from its resource arrays. The owner id passed
 * in is what the identity checks compare, so lists with id "a" count as the same playlist and a
 * list with id "b" does not.
 */
package com.mivorio.dev841869.app994360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the playlist jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Audio551942's four tracks: asset, remote, remote, live. */
    private Playlist playlist(String id) {
        // The four arrays are parallel and read by position: file, title, description and type for
        // each track.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context)
                .loadTracks(context, R.array.Audio551942_track_files, R.array.Audio551942_track_titles,
                        R.array.Audio551942_track_descriptions, R.array.Audio551942_track_types);
        // The owner id; lists built with the same id pass isSamePlaylist and can share a shuffle
        // order.
        builder.ownerClassName = id;
        builder.cacheFilename = "Audio551942/playlist";
        return builder.build();
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist p = playlist("a");
        // A fresh list sits at -1; an automatic advance from there starts at 0.
        p.moveToNext(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        // Previous from 0 wraps to the last index, 3, and a manual next from 3 wraps back to 0.
        p.moveToPrevious();
        assertEquals(3, p.getCurrentIndex());
        p.moveToNext(Playlist.AdvanceType.MANUAL);
        assertEquals(0, p.getCurrentIndex());

        p.setCurrentIndex(3);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps an automatic advance on 3; ALL_TRACKS wraps it to 0; OFF turns it into
        // -1 with no current item.
        p.moveToNext(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(3, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.moveToNext(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(3);
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.moveToNext(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        // An out-of-range index is not kept; the list ends up at -1.
        p.setCurrentIndex(4);
        assertEquals(-1, p.getCurrentIndex());
    }

    @Test
    public void shuffleOrderStartsAtCurrentAndVisitsEveryTrackOnce() {
        Playlist p = playlist("a");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(2);
        // shuffle() builds an order that begins at the current index, 2 here.
        p.shuffle();
        int[] order = new int[4];
        Set<Integer> seen = new HashSet<>();
        // Four manual steps visit every track once and then wrap back to the first entry of the
        // order.
        for (int i = 0; i < 4; i++) {
            order[i] = p.getCurrentIndex();
            seen.add(order[i]);
            p.moveToNext(Playlist.AdvanceType.MANUAL);
        }
        assertEquals(2, order[0]);
        assertEquals(4, seen.size());
        assertEquals(2, p.getCurrentIndex());
        // Previous from the first entry of the order goes to the last entry, and an automatic
        // advance from that last entry ends the list at -1.
        p.moveToPrevious();
        assertEquals(order[3], p.getCurrentIndex());
        p.moveToNext(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(-1, p.getCurrentIndex());

        Playlist same = playlist("a");
        // A newly built list keeps its own order; copyShuffleOrder adopts the other list's order
        // only when the owner ids match, so the copy for "b" returns false.
        assertFalse(same.hasSameOrder(p));
        assertTrue(same.copyShuffleOrder(p));
        assertTrue(same.hasSameOrder(p));
        assertFalse(playlist("b").copyShuffleOrder(p));
    }

    @Test
    public void comparisonAndLookup() throws Exception {
        Playlist p = playlist("a");
        Playlist other = playlist("a");
        assertTrue(p.isSamePlaylist(other) && p.isEqualTo(other));
        // Editing a title keeps isSamePlaylist true but makes isEqualTo false, so isEqualTo
        // compares item contents as well.
        other.getItem(1).title = "Changed";
        assertTrue(p.isSamePlaylist(other));
        assertFalse(p.isEqualTo(other));
        assertFalse(p.isSamePlaylist(playlist("b")) || p.isEqualTo(playlist("b")) || p.isEqualTo(null));

        String live = p.getItem(3).url;
        assertEquals(3, p.indexOfUrl(live));
        assertEquals(-1, p.indexOfUrl("http://localhost:8089/none"));
        assertEquals(-1, p.indexOfUrl(null));
        // indexOfItem matches by content: the edited item 1 is not found, while the untouched item
        // 2 from another list instance is found at 2.
        assertEquals(-1, p.indexOfItem(other.getItem(1)));
        assertEquals(2, p.indexOfItem(other.getItem(2)));
        // The live item is not downloadable, the remote file is, and the asset cannot be shared by
        // URL.
        assertTrue(p.getItem(3).streamInfo.isLiveStream() && !p.getItem(3).isDownloadable());
        assertTrue(p.getItem(1).isDownloadable() && p.getItem(0).isAsset() && !p.getItem(0).isUrlShareable());
    }

    @Test
    public void loaderRoundTripAndFailures() throws Exception {
        Playlist p = playlist("a");
        p.artist = "Artist";
        p.getItem(1).year = "2001";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(1);
        p.shuffle();
        // Captured before writing so the saved timestamp can be checked to come from the write.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).writeToFile(context, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.readFromFile(context, "p.json");
        Playlist read = loader.createPlaylist(context);
        // The read list matches the written one in items, identity and shuffle order, along with
        // the current index and both modes.
        assertTrue(loader.timestamp >= before && read.isEqualTo(p) && read.hasSameOrder(p));
        assertEquals("Audio551942", read.folder);
        assertEquals("Artist", read.artist);
        assertEquals("2001", read.getItem(1).year);
        // A field never set, such as item 0's year, comes back null.
        assertNull(read.getItem(0).year);
        assertEquals(1, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);

        try {
            // A file that does not exist fails with FileNotFoundException.
            new Playlist.PlaylistLoader().readFromFile(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // Writes truncated JSON; reading it throws IOException and leaves the loader marked as
            // failed.
            out.write("{\"id\":".getBytes());
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        try {
            bad.readFromFile(context, "bad.json");
            fail();
        } catch (IOException expected) {
            assertTrue(bad.hasFailed());
        }
    }

    @Test
    public void expanderFailsOnMissingFeedAndOnCancel() {
        // Started first so the expander's feed URLs can be fetched.
        Host.startServer();
        String[] one = {"x"};
        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("a", "A/p")
                .addTracks(new String[] {"http://localhost:8089/feed/none.xml"}, one, one, new String[] {"feed"});
        // A feed that cannot be fetched makes build return null, and the expander is no longer
        // running afterwards.
        assertNull(missing.build());
        assertFalse(missing.isRunning());

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("a", "A/p")
                .addTracks(new String[] {"http://localhost:8089/feed/weekly.xml"}, one, one, new String[] {"feed"});
        // The expander is pending until cancelled, and build returns null once it has been
        // cancelled.
        assertTrue(cancelled.isPending());
        cancelled.cancel();
        assertFalse(cancelled.isPending());
        assertNull(cancelled.build());
    }

    @Test
    public void audioItemSurvivesParcel() {
        AudioItem item = new AudioItem("http://localhost:8089/stream", "Live", "d", "live");
        item.artist = "A";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        // Writes the item and rewinds to position 0 so the same bytes are read back.
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertTrue(back.isSameItem(item) && back.streamInfo.isLiveStream());
        assertEquals("A", back.artist);
        assertEquals("1999", back.year);
        // A field that was never set survives the trip as null.
        assertNull(back.composer);
    }
}
