/*
 * Screen-level tests of the audio cache. Each test opens the screen through the harness, picks a
 * row's context-menu item by group id, lets the host run, and then checks the cache service's
 * entry, the file on disk and the audio service's playback state. Several tests select items
 * without running the host, or pause the downloader's worker looper, so that requests can be
 * ordered against the download. Because the cache registry is static, it is cleared both before
 * the screen opens and after each test. Through the parameterized harness, each test runs once for
 * every screen.
 */
package com.evnotro.nickyjamnewsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The offline audio cache through the screens: the row menu's groups 11 to 19 and the cache sync. */
public class ScreenCacheTest extends ScreenHarness {

    public ScreenCacheTest(String screen) {
        super(screen);
    }

    /** The cache registry is static: no map of an earlier test may be picked up when the screen binds. */
    @Before
    @Override
    public void openScreen() throws Exception {
        AudioCacheService.putCache(AudioService.CACHE_FILE, null);
        super.openScreen();
    }

    @After
    public void forgetCache() {
        // Clearing the registry again after the test keeps a cache map from this test out of any
        // later test that does not pass through this class's openScreen.
        AudioCacheService.putCache(AudioService.CACHE_FILE, null);
    }

    @Test
    public void downloadAndPlayShowsProgressThenPlaysTheCachedFile() {
        // Index 2 of the track files is used as the downloadable row in the download tests.
        String uri = array("files")[2];
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.evnotro.nickyjamnewsongs.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the cache service's receiver, so it sees the notification that one posted.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The notification is captured at every progress broadcast, because by the time
                // the host has finished running, the last download has already removed it.
                shown.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
            }
        }, progress);

        // Group 11 is used as download-and-play: the selection runs the host, so the download and
        // the playback that follows both complete before the assertions.
        selectFromRowMenu(2, 11);

        // The first progress broadcast's notification shows the file's last path segment, so it is
        // enough to check progress there. This fails with an index error if no progress broadcast
        // arrived.
        Notification notification = shown.get(0);
        assertEquals(Uri.parse(uri).getLastPathSegment(),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0);
        assertTrue(notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertNull("the last download takes the notification away",
                shadowOf(manager).getNotification(R.id.audio_download_notification));
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(array("titles")[2], service.getCurrentItem().title);
        assertFalse("played from the cache", service.isStreaming());
        assertTrue(new File(cache().getFilePath(uri)).exists());
    }

    @Test
    public void queueDownloadStoresTheFileAndARowTapThenPlaysIt() throws Exception {
        String uri = array("files")[2];
        // Group 12 is used as the queued download, which stores the file without starting
        // playback.
        selectFromRowMenu(2, 12);

        CacheItem item = cache().getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        // The cached file must be byte-for-byte equal to the stub media file of the same name.
        assertArrayEquals(Files.readAllBytes(new File("stubs/media", Uri.parse(uri).getLastPathSegment()).toPath()),
                Files.readAllBytes(new File(cache().getFilePath(uri)).toPath()));
        AudioService service = host.service(AudioService.class);
        assertTrue("no autoplay", service.isStopped());

        row(2).performClick();
        host.run();
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void cancelBeforeTheDownloaderStartsLeavesNoFile() throws Exception {
        String uri = array("files")[2];
        FileDownloader downloader = host.service(FileDownloader.class);
        // The downloader's worker looper is read by reflection and paused, so start commands can
        // be delivered while the worker has not yet begun the first download.
        Looper worker = ReflectionHelpers.getField(downloader, "mServiceLooper");
        shadowOf(worker).pause();
        // The selection goes straight to the activity so that the host does not run, and the entry
        // can be seen in the QUEUED state before the cancel (group 13) is issued.
        activity.onContextItemSelected(rowItem(2, 12));
        assertEquals(CacheItem.CacheState.QUEUED, cache().getCacheItem(uri).state);
        activity.onContextItemSelected(rowItem(2, 13));

        // The system hands both requests to the downloader before its worker gets to the first.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        // Start ids 1 and 2 are passed by hand, in the order the two intents were started, which
        // mirrors both requests reaching the downloader before its worker runs.
        downloader.onStartCommand(cancel, 0, 2);
        shadowOf(worker).unPause();

        // The bounded wait lets the resumed worker observe the cancel. No file may remain, and the
        // cache service must have left the foreground.
        assertTrue(host.runUntil(() -> cache().getCacheItem(uri).state == CacheItem.CacheState.CANCELLED, 5000));
        assertFalse(new File(cache().getFilePath(uri)).exists());
        assertFalse(cache().isCached(uri));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void cancelThatReachesTheDownloaderAfterTheDownloadKeepsTheDownload() {
        String uri = array("files")[2];
        activity.onContextItemSelected(rowItem(2, 12));
        activity.onContextItemSelected(rowItem(2, 13));
        // Running the host processes both selections in order, and the assertions below require
        // the completed download to survive the later cancel.
        host.run(); // the download ends before the cancel is delivered

        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getCacheItem(uri).state);
        assertTrue(cache().isCached(uri));
        assertTrue(new File(cache().getFilePath(uri)).exists());
    }

    @Test
    public void deleteDownloadRemovesTheFileSoTheRowStreamsAgain() throws Exception {
        String uri = array("files")[2];
        selectFromRowMenu(2, 12);
        File file = new File(cache().getFilePath(uri));
        assertTrue(file.exists());

        // Group 19 is used as delete download. The entry must return to READY, after which tapping
        // the row streams the track instead of playing from the cache.
        selectFromRowMenu(2, 19);

        assertTrue(host.runUntil(() -> cache().getCacheItem(uri).state == CacheItem.CacheState.READY, 5000));
        assertFalse(file.exists());
        assertFalse(cache().isCached(uri));
        row(2).performClick();
        host.run();
        assertTrue(host.service(AudioService.class).isStreaming());
    }

    @Test
    public void resetPositionSeeksThePlayingRowToTheStartAndClearsItsSavedPosition() {
        String uri = array("files")[1];
        // Group 14 is used as play. Row 1 is started so that it becomes the playing row and row 0
        // is not.
        selectFromRowMenu(1, 14);
        AudioService service = host.service(AudioService.class);
        service.seekTo(2000);
        // A saved position of 2000 is recorded for the track so that the reset can be seen
        // clearing it.
        cache().setProgress(uri, 2000);
        // Row 0 is not playing, so its menu must not contain group 18, the reset-position item.
        assertFalse("only the playing row offers it", groups(0).contains(18));

        selectFromRowMenu(1, 18);

        assertEquals("0:00", text(R.id.time_current));
        // Below 500 allows for the time playback moves on after seeking back to the start.
        assertTrue(service.getPosition() < 500);
        assertEquals(0, cache().getCacheItem(uri).progress);
        assertTrue(service.isPlaying());
    }

    @Test
    public void playPauseAndStopFromTheRowMenu() {
        AudioService service = host.service(AudioService.class);
        selectFromRowMenu(1, 14);
        assertTrue(service.isPlaying());
        assertEquals(array("titles")[1], service.getCurrentItem().title);
        // Group 16 (pause) only appears on the playing row, so row 0 must not have it while row 1
        // plays.
        assertFalse("pause only for the playing row", groups(0).contains(16));

        selectFromRowMenu(1, 16);
        assertTrue(service.isPaused());
        selectFromRowMenu(1, 14);
        assertTrue(service.isPlaying());
        selectFromRowMenu(1, 17);
        assertTrue(service.isStopped());
    }

    @Test
    public void syncAfterReconnectClearsTheFlagThenTheStateOfADownloadWhoseFileIsGone() throws Exception {
        String uri = array("files")[2];
        selectFromRowMenu(2, 12);
        // The number of bound connections is recorded before stopping, so the stop can be checked
        // to unbind exactly two of them.
        int bound = shadowOf(host.app).getBoundServiceConnections().size();
        controller.pause().stop();
        host.run();
        assertEquals("both services unbound", bound - 2, shadowOf(host.app).getBoundServiceConnections().size());
        // The cached file is deleted while the screen is stopped, so that the next resume's sync
        // finds an entry with no file.
        assertTrue(new File(cache().getFilePath(uri)).delete());

        // A flagged entry first loses its flag; the next sync finds it downloaded without a file.
        controller.restart().resume();
        // After the first resume only the cached flag is cleared, and the state stays DOWNLOADED
        // as the next assertion checks.
        assertTrue(host.runUntil(() -> !cache().isCached(uri), 5000));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getCacheItem(uri).state);
        controller.pause().stop();
        host.run();
        controller.restart().resume();
        // A second stop-and-resume cycle is needed before the sync resets the state to NONE.
        assertTrue(host.runUntil(() -> cache().getCacheItem(uri).state == CacheItem.CacheState.NONE, 5000));
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private ContextMenuBuilder rowMenu(int position) {
        // A ContextMenuBuilder is filled by the row's own createContextMenu, so the items match
        // what a long press would show.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    private List<Integer> groups(int position) {
        ContextMenuBuilder menu = rowMenu(position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** The row menu's item of the group, for selecting it without running the host afterwards. */
    private MenuItem rowItem(int position, int group) {
        ContextMenuBuilder menu = rowMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // Throws when the row's menu has no item in that group, for example pause on a row that is
        // not playing.
        throw new AssertionError("no item of group " + group);
    }
}
