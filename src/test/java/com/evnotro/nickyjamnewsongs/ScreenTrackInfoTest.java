/*
 * Opens track info from a row's menu (group 6) for an asset, a remote file, an asset that cannot
 * be opened and a live stream, and reads the fields of the info dialog, id 2; id 3 is the progress
 * dialog shown while the lookup runs. Tags come from ShadowMediaMetadataRetriever keyed by data
 * source, while live-stream details come from an HTTP status page served either by the host's stub
 * or by an HttpServer a test starts with servePage. asked counts requests for that page and answer
 * can hold the reply back, which lets tests cancel a lookup that is still waiting or check that a
 * page is not fetched again. stopPage releases the latch and stops the server after each test.
 */
package com.evnotro.nickyjamnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info from a row's context menu (group 6), for each kind of track, on every screen. */
@Config(qualifiers = "h1200dp") // tall enough to lay out row 3, the live stream
public class ScreenTrackInfoTest extends ScreenHarness {

    /**
     * Null unless a test replaced the stub server.
     */
    private HttpServer page;
    /**
     * Counts requests for the status page, so a test can tell whether the screen fetched it again.
     */
    private final AtomicInteger asked = new AtomicInteger();
    /**
     * A single count: one countDown releases every held request at once.
     */
    private final CountDownLatch answer = new CountDownLatch(1);

    public ScreenTrackInfoTest(String screen) {
        super(screen);
    }

    @After
    public void stopPage() {
        // Releases any handler still waiting on the latch before stopping, so the stop does not
        // wait on it.
        answer.countDown();
        if (page != null) {
            page.stop(0);
        }
    }

    /** Replaces the stub server by one whose status page is the given body, held until answer. */
    private void servePage(String body, boolean hold) throws IOException {
        // The host's stub is closed first so that this server can take its address.
        host.close();
        page = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        page.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            try {
                if (hold) {
                    answer.await();
                }
            } catch (InterruptedException e) {
                // answer at once
            }
            // ISO-8859-1 gives one byte per character, so the length sent in the header matches
            // the body written.
            byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        page.start();
    }

    private Dialog dialog(int id) {
        return shadowOf(activity).getDialogById(id);
    }

    private boolean shown(int id) {
        // A dialog id that was never created gives null, so it counts as not shown.
        return dialog(id) != null && dialog(id).isShowing();
    }

    private void trackInfo(int position) throws InterruptedException {
        selectFromRowMenu(position, 6);
        assertTrue(host.runUntil(() -> shown(2), 5000));
        // Once the info is shown, the progress dialog must have been removed, not just hidden.
        assertNull(dialog(3));
    }

    private String info(int id) {
        TextView view = dialog(2).findViewById(id);
        // Hidden fields give null, so assertions can tell an absent field from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private boolean toasted() {
        // The screen's single failure toast for track info.
        return activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast());
    }

    private static void tags(String source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ana");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
    }

    private void assertTags(int position) {
        assertEquals(array("titles")[position], info(R.id.title_text));
        assertEquals("Ana", info(R.id.artist_text));
        assertEquals("Tones", info(R.id.album_text));
        assertEquals("2001", info(R.id.year_text));
        assertNull(info(R.id.shoutcast_text));
        assertEquals(array("descriptions")[position], info(R.id.description_text));
    }

    private void assertTitleOnly(int position) {
        assertEquals(array("titles")[position], info(R.id.title_text));
        assertNull(info(R.id.artist_text));
        assertNull(info(R.id.album_text));
        assertNull(info(R.id.year_text));
        assertNull(info(R.id.shoutcast_text));
    }

    @Test
    public void assetShowsItsTags() throws Exception {
        // Every file-descriptor source maps to the key "asset", so the tags below apply when an
        // asset is read through a descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        tags("asset");
        trackInfo(0);
        assertTags(0);
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        // A remote file is read by its URL, so its tags are keyed by the file string itself.
        tags(array("files")[2]);
        trackInfo(2);
        assertTags(2);
    }

    @Test
    public void assetThatCannotBeOpenedShowsTheTitleOnly() throws Exception {
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // Points row 0 at an asset that does not exist; the dialog still opens with the title only
        // and without the failure toast.
        playlist.getItem(0).uri = "missing.wav";
        trackInfo(0);
        assertTitleOnly(0);
        assertFalse(toasted());
    }

    @Test
    public void liveStreamShowsTheStreamBlock() throws Exception {
        trackInfo(3);
        // For a live stream the title only has to start with the row's title.
        assertTrue(info(R.id.title_text).startsWith(array("titles")[3]));
        String stream = info(R.id.shoutcast_text);
        assertTrue(stream, stream.contains(activity.getString(R.string.metadata_status_online)));
        // The stream block must report online and a bitrate of 128 from the status page.
        assertTrue(stream, stream.contains(activity.getString(R.string.metadata_bitrate, 128)));
        assertNull(info(R.id.artist_text));
    }

    @Test
    public void badStatusPageIsKeptAndNotLookedUpAgain() throws Exception {
        // A page without stream data ends in the failure toast with neither dialog left open.
        servePage("<html><body>No such stream</body></html>", false);
        selectFromRowMenu(3, 6);
        assertTrue(host.runUntil(this::toasted, 5000));
        assertNull(dialog(2));
        assertNull(dialog(3));
        // The screen remembers the file of the bad page in lastBadHtml.
        assertEquals(array("files")[3], ReflectionHelpers.getField(activity, "lastBadHtml"));

        trackInfo(3);
        // The second lookup did not request the page again, and shows the title only.
        assertEquals(1, asked.get());
        assertTitleOnly(3);
    }

    @Test
    public void unreachableStatusPageShowsTheToastAndIsTriedAgain() throws Exception {
        // With the stub closed, the page cannot be reached at all.
        host.close();
        selectFromRowMenu(3, 6);
        assertTrue(host.runUntil(this::toasted, 5000));
        assertNull(dialog(2));
        assertNull(dialog(3));
        // An unreachable page is not remembered as bad, unlike a bad answer.
        assertNotEquals(array("files")[3], ReflectionHelpers.getField(activity, "lastBadHtml"));

        selectFromRowMenu(3, 6);
        // The second try fails again with a second toast, which shows the page was tried anew.
        assertTrue(host.runUntil(() -> ShadowToast.shownToastCount() == 2, 5000));
        assertNull(dialog(2));
    }

    @Test
    public void recreatedWhileAnAssetLookupRunsShowsItsInfo() throws Exception {
        // The lookup started from the menu never answers, so it is still running at the rotation.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        selectFromRowMenu(0, 6);
        assertTrue(shown(3));
        rotate();
        // The real executor is restored before the dialog is shown again, so the new lookup can
        // run.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Android shows the progress dialog again, which looks the track up anew; an expandable
        // playlist is still loading then.
        activity.showDialog(3);
        assertTrue(host.runUntil(() -> shown(2), 5000));
        assertEquals(array("titles")[0], info(R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        // The held reply keeps the lookup waiting after the request has arrived.
        servePage("<html><body>1,1,1,32,1,128,Song</body></html>", true);
        selectFromRowMenu(3, 6);
        assertTrue(host.runUntil(() -> asked.get() == 1, 5000));
        assertTrue(shown(3));
        // Cancelling the progress dialog removes it.
        dialog(3).cancel();
        host.run();
        assertNull(dialog(3));
        answer.countDown();
        // After the reply is released, neither the info dialog nor a toast appears within 1500 ms,
        // so the cancelled lookup delivered nothing.
        assertFalse(host.runUntil(() -> dialog(2) != null || ShadowToast.shownToastCount() > 0, 1500));
    }
}
