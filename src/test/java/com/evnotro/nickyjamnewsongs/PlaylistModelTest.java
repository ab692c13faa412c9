/*
 * Unit tests for the playlist model: how the current index moves under each repeat mode and play
 * order, how out-of-range indexes are handled, identity versus content equality, and the JSON
 * file, resource-array, parcel and M3U-expansion paths that build or carry playlists. Most tests
 * build a fresh playlist with the local helper and then drive it only through its public fields
 * and methods. The file tests save into the app's private files directory before loading back. The
 * expander test starts a stub media server and must stop it even when an assertion fails.
 */
package com.evnotro.nickyjamnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import com.evnotro.nickyjamnewsongs.stubs.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Robolectric supplies the Application, its resources and a working Parcel, which the resource,
 * file and parcel tests need.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds `size` asset tracks where track i has URI "track{i}.wav" and title "Track {i}", so
     * two calls with the same size produce tracks that compare equal. A size of 0 gives an empty
     * playlist.
     */
    static Playlist playlist(String id, int size) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < size; i++) {
            items.add(new AudioItem("track" + i + ".wav", "Track " + i, null, AudioItem.TrackType.ASSET));
        }
        return new Playlist(id, null, items);
    }

    @Test
    public void repeatOffStopsAtEitherEnd() {
        Playlist p = playlist("A/p", 3);
        // A new playlist has no current track yet, so the first automatic advance lands on index 0
        // and reports success.
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        // With repeat off, moving back from index 0 fails and leaves the index where it was.
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        // At the last index both advance modes fail with repeat off, and the index stays at 2.
        assertFalse(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertFalse(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());
        // An empty playlist can never advance, even manually.
        assertFalse(playlist("A/p", 0).next(Playlist.AdvanceMode.MANUAL));
    }

    @Test
    public void repeatAllWrapsBothWays() {
        Playlist p = playlist("A/p", 3);
        // The repeat mode is a plain field, so it takes effect on the next call without any
        // setter.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void repeatOneReplaysAtTrackEndButManualNextMoves() {
        Playlist p = playlist("A/p", 3);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(2);
        // Under ONE_TRACK, an automatic advance at the end of a track replays it: the index stays
        // 2 and the call still returns true.
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        // A manual next ignores the single-track repeat and moves on, wrapping from the last index
        // 2 to 0.
        assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffledOrderIsFollowedFromTheCurrentTrackUntilOrderIsSequentialAgain() {
        Playlist p = playlist("A/p", 8);
        p.setCurrentIndex(5);
        p.order = Playlist.PlaylistOrder.SHUFFLE;
        // The order is switched before shuffle() is called. The shuffle keeps index 5 as the
        // current track, and the shuffled play order is then followed from it.
        p.shuffle();
        assertEquals(5, p.getCurrentIndex());
        Set<Integer> visited = new HashSet<Integer>();
        visited.add(5);
        // Starting from 5, seven more automatic advances must reach each of the other indexes
        // exactly once before next() returns false, giving 8 distinct indexes.
        while (p.next(Playlist.AdvanceMode.AUTOMATIC)) {
            assertTrue("visited twice", visited.add(p.getCurrentIndex()));
        }
        assertEquals(8, visited.size());
        // Walking back through the same shuffled order ends at its first entry, which is the track
        // that was current when shuffling.
        while (p.previous()) {
            // back to the start of the play order
        }
        assertEquals(5, p.getCurrentIndex());

        // Once the order is sequential again, advancing from 3 goes to 4 and no longer follows the
        // shuffled order.
        p.order = Playlist.PlaylistOrder.SEQUENTIAL;
        p.setCurrentIndex(3);
        assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(4, p.getCurrentIndex());
    }

    @Test
    public void indexesOutOfRangeAreTolerated() {
        Playlist p = playlist("A/p", 2);
        // Both item and URI lookups return null instead of throwing on a negative index or an
        // index at or past the size.
        assertNull(p.getItem(-1));
        assertNull(p.getItem(2));
        assertNull(p.getTrackUri(5));
        // Setting an index outside 0..size-1 clears the current track to -1 rather than clamping
        // it, so there is no current item.
        p.setCurrentIndex(7);
        assertEquals(-1, p.getCurrentIndex());
        assertFalse(p.isCurrentIndex(-1));
        assertNull(p.getCurrentItem());
    }

    @Test
    public void identityIsTheIdAndContentIsTheTracks() {
        Playlist p = playlist("A/p", 3);
        // isSameAs compares only the id, so playlists with different track counts still match,
        // while contentEquals compares the tracks themselves.
        assertTrue(p.isSameAs(playlist("A/p", 1)));
        assertFalse(p.isSameAs(playlist("B/p", 3)));
        assertFalse(p.isSameAs(null));
        assertFalse(p.contentEquals(null));
        assertTrue(p.contentEquals(playlist("A/p", 3)));
        assertFalse(p.contentEquals(playlist("A/p", 2)));
        // The folder is taken from the id before the slash: "A/p" gives "A".
        assertEquals("A", p.folder);
        AudioItem other = new AudioItem("track1.wav", "Track 1", null, AudioItem.TrackType.ASSET);
        // indexOf finds a separately built item with equal fields, so it matches by content and
        // not by reference.
        assertEquals(1, p.indexOf(other));
        assertEquals(2, p.indexOfUri("track2.wav"));
        assertEquals(-1, p.indexOf(AudioItem.empty()));
        assertTrue(AudioItem.areEqual(null, null));
        assertFalse(AudioItem.areEqual(other, null));
        assertFalse(other.matches(AudioItem.empty()));
    }

    @Test
    public void jsonRoundTripKeepsEveryField() throws IOException {
        // The id would derive the folder "Audio275751", but the folder is set to "Other" below, so
        // the round trip proves the saved value is kept rather than derived again.
        Playlist p = playlist("Audio275751/playlist_1", 4);
        AudioItem item = p.getItem(1);
        item.album = "Album";
        item.artist = "Artist";
        item.year = "2020";
        item.genre = "Pop";
        item.type = AudioItem.TrackType.LIVE_STREAM;
        p.name = "Name";
        p.title = "Title";
        p.tags = "tags";
        p.folder = "Other";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.order = Playlist.PlaylistOrder.SHUFFLE;
        p.playbackState = AudioService.PlaybackState.Paused;
        p.setCurrentIndex(2);
        // Shuffling after the index is set means the file also has to carry a shuffled order that
        // starts at index 2.
        p.shuffle();
        new Playlist.PlaylistFile(p).save(app, "round.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "round.json");
        assertFalse(file.hasFailed());
        // The loaded file's timestamp is the modification time of the file on disk.
        assertEquals(app.getFileStreamPath("round.json").lastModified(), file.timestamp);
        Playlist copy = file.toPlaylist(app);
        assertTrue(copy.contentEquals(p));
        // Both content equality and item equality are checked, because the copy is built from
        // parsed JSON and not from the original objects.
        assertTrue(copy.hasSameItems(p));
        assertEquals("Name", copy.name);
        assertEquals("Title", copy.title);
        assertEquals("tags", copy.tags);
        assertEquals("Other", copy.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, copy.order);
        assertEquals(AudioService.PlaybackState.Paused, copy.playbackState);
        assertEquals(2, copy.getCurrentIndex());
        AudioItem read = copy.getItem(1);
        assertEquals("Album", read.album);
        assertEquals("Artist", read.artist);
        assertEquals("2020", read.year);
        assertEquals("Pop", read.genre);
        assertTrue(read.type.isLiveStream());
    }

    @Test
    public void loadReportsMissingUnreadableAndCancelled() throws IOException {
        try {
            // A file that does not exist surfaces as FileNotFoundException, and the load goes no
            // further.
            new Playlist.PlaylistFile().load(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
            // NOT_FOUND for the managers
        }
        FileOutputStream out = app.openFileOutput("bad.json", 0);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        try {
            bad.load(app, "bad.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
            assertTrue(bad.hasFailed());
        }
        new Playlist.PlaylistFile(playlist("A/p", 2)).save(app, "good.json");
        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
        // The cancel state is set before loading, so the load returns normally and the file
        // reports itself cancelled instead of producing a playlist.
        cancelled.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
        cancelled.load(app, "good.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.toPlaylist(app));
    }

    @Test
    public void builderReadsTheArraysAndOnlyTheM3uScreenIsExpandable() {
        // Per the test name, only the screen whose type array holds M3U entries counts as
        // expandable.
        assertTrue(Playlist.isExpandable(app, R.array.Audio275751_track_types, R.array.Audio275751_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio275790_track_types, R.array.Audio275790_track_files));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio275751/playlist_1";
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // The builder takes its id and repeat mode from fields set beforehand, and the four arrays
        // in the order files, titles, descriptions, types.
        Playlist p = builder.fromResources(app, R.array.Audio275751_track_files, R.array.Audio275751_track_titles,
                R.array.Audio275751_track_descriptions, R.array.Audio275751_track_types).build();
        String[] types = app.getResources().getStringArray(R.array.Audio275751_track_types);
        assertEquals(types.length, p.size());
        assertEquals("Audio275751", p.folder);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, p.repeatMode);
        for (int i = 0; i < types.length; i++) {
            AudioItem item = p.getItem(i);
            // Each track-type string maps to its predicates. "remote" and "live" are both remote,
            // only "remote" is downloadable, and "live" alone is a live stream. The type string is
            // the failure message, so a failure names the offending entry.
            assertEquals(types[i], "asset".equals(types[i]), item.isAsset());
            assertEquals(types[i], "remote".equals(types[i]), item.isDownloadable());
            assertEquals(types[i], "remote".equals(types[i]) || "live".equals(types[i]), item.isRemote());
            assertEquals(types[i], "live".equals(types[i]), item.type.isLiveStream());
            assertEquals(types[i], "m3u".equals(types[i]), item.type == AudioItem.TrackType.M3U);
        }
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://h/a.wav", "A", "d", AudioItem.TrackType.REMOTE);
        item.genre = "Pop";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at the end, so it is rewound before the CREATOR
        // reads the same bytes back.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.matches(item));
        assertEquals("Pop", copy.genre);
        assertEquals("d", copy.description);
    }

    @Test
    public void expanderReplacesTheM3uEntryByItsTracks() throws Exception {
        MediaServer server = new MediaServer(0, new File("stubs/media"));
        server.start();
        try {
            // The URL is built from the running server's reported port.
            String m3u = "http://127.0.0.1:" + server.getPort() + "/playlist.m3u";
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio275751/p", "N");
            // A newly made expander is pending until expand() has run.
            assertTrue(expander.isPending());
            expander.tags = "t";
            // Two entries go in, an asset and an M3U URL, and three tracks come out, so the M3U
            // entry alone was replaced by the two tracks in its file.
            Playlist p = expander.expand(new String[] {"a.wav", m3u}, new String[] {"A", "M"},
                    new String[] {"da", "dm"}, new String[] {"asset", "m3u"}).build();
            assertFalse(expander.isPending() || expander.isRunning());
            assertEquals(3, p.size());
            assertEquals("Audio275751/p", p.id);
            assertEquals("Audio275751", p.folder);
            assertEquals("t", p.tags);
            assertTrue(p.getItem(0).isAsset());
            assertEquals("http://127.0.0.1:8089/remote2.wav", p.getItem(1).uri);
            assertEquals("Remote Song Two", p.getItem(1).title);
            assertEquals("Remote Song Three", p.getItem(2).title);
            assertTrue(p.getItem(2).isDownloadable());

            Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("A/p", null);
            // Replacing "playlist" with "none" points at a file the server does not have, and the
            // expander then builds null rather than a partial playlist.
            assertNull(missing.expand(new String[] {m3u.replace("playlist", "none")}, new String[] {"M"},
                    new String[] {"d"}, new String[] {"m3u"}).build());

            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("A/p", null);
            // Cancelling before expand() makes it build null and report itself cancelled.
            cancelled.cancel();
            assertNull(cancelled.expand(new String[] {m3u}, new String[] {"M"}, new String[] {"d"},
                    new String[] {"m3u"}).build());
            assertTrue(cancelled.isCancelled());
        } finally {
            // The server is stopped in finally so that a failed assertion does not leave it
            // running for the next test.
            server.stop();
        }
    }
}
