/*
 * Runs AudioCacheService through its intent actions and its bound methods, with FileDownloader
 * fetching from a stub MediaServer over loopback. The test plays the host: setUp serves a
 * 20000-byte song from a temporary folder, records every AudioCache broadcast through a fresh
 * LocalBroadcastManager and creates the service under test. deliver and runStartedServices call
 * onStartCommand on one instance per class and idle IntentService worker loopers and the main
 * looper, so most steps finish before the next assertion; downloads that must be caught mid-way
 * are polled with idleUntil. tearDown resets the caching switch and clears the cache maps stored
 * under the file names the tests use.
 */
package com.evnotro.nickyjamnewsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.evnotro.nickyjamnewsongs.stubs.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The offline audio cache: AudioCacheService driven through its actions and bound API, with
 * FileDownloader fetching from the stub MediaServer and the saver, loader and updater services
 * run the way the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the app's actions, service class names and extras; EXTRA builds the extra
     * keys from it.
     */
    private static final String PKG = "com.evnotro.nickyjamnewsongs.";
    private static final String EXTRA = PKG + "extra.";
    /**
     * Suffixes of every cache broadcast the receiver listens for; broadcasts(name) matches the
     * full action built from the same prefix.
     */
    private static final String[] CACHE_BROADCASTS = {"STATUS_CHANGE", "SAVED", "LOADED", "CANCELLED",
            "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, so a later intent such as a CANCEL reaches the
     * FileDownloader that holds the running download.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Kept in arrival order; broadcast(name) takes the last match.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private byte[] song;
    private MediaServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService acs;
    /**
     * Grows across every delivery, as the system gives each start its own id.
     */
    private int startId = 1;

    @Before
    public void setUp() throws Exception {
        // A fresh LocalBroadcastManager, so receivers left by other tests' services hear nothing.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        File root = temp.newFolder("media");
        // Each byte is i * 31 cut to eight bits (i = 9 gives 279, stored as 23), so a shifted or
        // truncated copy fails assertArrayEquals.
        song = new byte[20000];
        for (int i = 0; i < song.length; i++) {
            song[i] = (byte) (i * 31);
        }
        Files.write(new File(root, "song.mp3").toPath(), song);
        // Port 0 leaves the choice of port to the server; url() builds addresses from getPort.
        server = new MediaServer(0, root);
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String name : CACHE_BROADCASTS) {
            filter.addAction(PKG + "AudioCache.broadcast." + name);
        }
        // Every category of an incoming intent must appear in the filter, so this lets broadcasts
        // that carry the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only created: the tests call onStartCommand themselves instead of starting the service.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        acs = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop();
        // Undoes queueDownloadDoesNothingWhenCachingIsOff, since the switch is a static field and
        // would leak into later tests.
        CacheSettings.cacheAudio = true;
        for (String name : new String[] {"test_cache.dat", "a.dat", "b.dat"}) {
            // Clears the in-memory maps for the cache file names these tests switch to, so each
            // test starts without them.
            AudioCacheService.putCache(name, null);
        }
    }

    @Test
    public void downloadActionStoresTheFileInTheCacheAsDownloaded() throws Exception {
        String uri = url("song.mp3");
        sendToCache("DOWNLOAD", uri);
        // QUEUED as soon as the action is handled, before any FileDownloader request has been
        // delivered.
        assertEquals(CacheItem.CacheState.QUEUED, acs.getCacheItem(uri).state);
        assertNotNull("a download holds the foreground", shadowOf(acs).getLastForegroundNotification());

        // Delivers the FileDownloader request and any cache follow-ups it starts.
        runStartedServices();

        CacheItem item = acs.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        File file = new File(acs.getFilePath(uri));
        // The download lands in audio_cache under the app's external files directory.
        assertEquals(new File(app.getExternalFilesDir(null), "audio_cache"), file.getParentFile());
        assertEquals(file.getPath(), acs.getCachePath(item.fileName));
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        Intent downloaded = broadcast("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue("the last download ends the foreground", shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void queueDownloadStartsOneDownloaderRequestAndSkipsCachedFiles() throws Exception {
        String uri = url("song.mp3");
        assertTrue(acs.queueDownload(uri));
        // A second call for a pending uri still returns true but starts no second request, as the
        // null peek below shows.
        assertTrue("a pending uri is not queued twice", acs.queueDownload(uri));
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        assertNull(shadowOf(app).peekNextStartedService());
        // The extras are checked against defaults opposite to the expected values, so a missing
        // extra fails.
        assertEquals("audio/*", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
        assertFalse(request.getBooleanExtra(EXTRA + "AUTOPLAY", true));
        assertFalse(request.getBooleanExtra(EXTRA + "OVERWRITE", true));
        deliver(request);
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getCacheItem(uri).state);
        String path = acs.getFilePath(uri);

        // Already cached: no new download, and the foreground is not taken again.
        assertTrue(acs.queueDownload(uri));
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(CacheItem.CacheState.READY, acs.getCacheItem(uri).state);
        // ALREADY_IN_CACHE is seen only after the main looper runs, as local broadcasts are
        // dispatched there.
        idleMain();
        assertEquals(path, broadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(acs).isForegroundStopped());

        // download(uri, overwrite = true, ...) fetches again into a new file and drops the old one.
        assertTrue(acs.download(uri, true, false, null));
        Intent again = shadowOf(app).getNextStartedService();
        assertTrue(again.getBooleanExtra(EXTRA + "OVERWRITE", false));
        // The old file is gone as soon as the overwrite request is made, before the new download
        // runs.
        assertFalse(new File(path).exists());
        deliver(again);
        assertTrue(new File(acs.getFilePath(uri)).exists());
    }

    @Test
    public void queueDownloadDoesNothingWhenCachingIsOff() {
        CacheSettings.cacheAudio = false;
        // With caching off nothing is queued, no request is started and no foreground notification
        // appears.
        assertFalse(acs.queueDownload(url("song.mp3")));
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull("no foreground for a download that never starts",
                shadowOf(acs).getLastForegroundNotification());
    }

    @Test
    public void cancelStopsARunningDownloadAndDeletesThePartialFile() throws Exception {
        // The test relies on a download of this path not finishing before the cancel arrives, so
        // both DOWNLOADING and a partial file can be seen.
        String uri = url("live");
        sendToCache("DOWNLOAD", uri);
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = service(FileDownloader.class);
        // Called directly instead of through deliver, which would also idle the worker looper, so
        // the test can poll the states while the download goes on.
        downloader.onStartCommand(request, 0, startId++);
        assertTrue(idleUntil(() -> acs.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING));
        File partial = new File(acs.getFilePath(uri));
        assertTrue(idleUntil(partial::exists));

        acs.cancelDownload(uri);
        // cancelDownload answers with a CANCEL intent for FileDownloader, handed to the same
        // downloader instance.
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(PKG + "FileDownloader.action.CANCEL", cancel.getAction());
        downloader.onStartCommand(cancel, 0, startId++);
        assertTrue(idleUntil(() -> acs.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED));
        assertFalse(partial.exists());
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void cancelOfADownloadThatIsNotRunningAnswersCancelled() {
        String uri = url("song.mp3");
        // A QUEUED state with no request delivered stands for a download that is not running;
        // cancelling it still ends in CANCELLED.
        acs.setStatus(uri, CacheItem.CacheState.QUEUED);
        acs.cancelDownload(uri);
        runStartedServices();
        assertEquals(CacheItem.CacheState.CANCELLED, acs.getCacheItem(uri).state);
    }

    @Test
    public void deleteActionRemovesTheCachedFile() throws Exception {
        String uri = url("song.mp3");
        sendToCache("DOWNLOAD", uri);
        runStartedServices();
        File file = new File(acs.getFilePath(uri));
        assertTrue(file.exists());

        sendToCache("DELETE", uri);
        // The delete is not finished when onStartCommand returns, so the test waits for the
        // DELETED broadcast.
        assertTrue(idleUntil(() -> !broadcasts("DELETED").isEmpty()));
        assertFalse(file.exists());
        assertFalse(acs.isCached(uri));
        // After a delete the uri is still known, as READY and not cached.
        assertEquals(CacheItem.CacheState.READY, acs.getCacheItem(uri).state);
        assertEquals(file.getPath(), broadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void setProgressResetsTheSavedPosition() {
        String uri = url("song.mp3");
        acs.setProgress(uri, 61000);
        assertEquals(61000, acs.getCacheItem(uri).progress);
        acs.setProgress(uri, 0);
        assertEquals(0, acs.getCacheItem(uri).progress);
        idleMain();
        // Each setProgress call broadcasts STATUS_CHANGE, the reset to 0 included, giving two.
        assertEquals(2, broadcasts("STATUS_CHANGE").size());
    }

    @Test
    public void downloadAndPlaySendsTheAutoplayIntentOnce() {
        String uri = url("song.mp3");
        Intent play = new Intent(PKG + "audio.action.PLAY").setClassName(app, PKG + "AudioService")
                .putExtra(EXTRA + "TRACK_INDEX", 2);
        // The autoplay intent targets AudioService with track index 2; it is not a cache service,
        // so runStartedServices hands it back in others.
        PendingIntent autoplay = PendingIntent.getService(app, 7, play, 0);
        Intent download = cacheIntent("DOWNLOAD", uri)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        acs.onStartCommand(download, 0, startId++);

        List<Intent> others = runStartedServices();

        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getCacheItem(uri).state);
        // Exactly one start of AudioService: the autoplay intent is sent once.
        assertEquals(1, others.size());
        assertEquals(PKG + "audio.action.PLAY", others.get(0).getAction());
        assertEquals(2, others.get(0).getIntExtra(EXTRA + "TRACK_INDEX", -1));
    }

    @Test
    public void cacheMapIsSavedAndLoadedBack() throws Exception {
        String uri = url("song.mp3");
        // Switching files starts cache services of their own, run here so the download is recorded
        // in test_cache.dat.
        acs.switchToFile("test_cache.dat");
        runStartedServices();
        sendToCache("DOWNLOAD", uri);
        runStartedServices();
        acs.setProgress(uri, 1234);
        String path = acs.getFilePath(uri);

        acs.onStartCommand(new Intent(PKG + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "test_cache.dat"), 0, startId++);
        runStartedServices();
        assertEquals("test_cache.dat", broadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("test_cache.dat").exists());

        // A second service instance with nothing in memory reads the file back.
        controller.destroy();
        // Drops the in-memory map so the new instance can only get the item from the saved file.
        AudioCacheService.putCache("test_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        acs = controller.get();
        acs.switchToFile("test_cache.dat");
        runStartedServices();

        assertEquals("test_cache.dat", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        CacheItem item = acs.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(1234, item.progress);
        // The saved map keeps the file path, cached flag, state and progress.
        assertEquals(path, acs.getFilePath(uri));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        String uri = url("song.mp3");
        acs.switchToFile("a.dat");
        runStartedServices();
        sendToCache("DOWNLOAD", uri);
        // The request is held back so the download finishes only after the service has moved to
        // b.dat.
        Intent request = shadowOf(app).getNextStartedService();
        acs.switchToFile("b.dat");
        runStartedServices();

        deliver(request);
        runStartedServices();

        assertFalse("b.dat knows nothing of the uri", acs.containsItem(uri));
        // Read straight from disk: the result reached a.dat even though the service now works on
        // b.dat.
        AudioCacheMap stored = AudioCacheMap.readFrom(app.getFileStreamPath("a.dat"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, stored.getState(uri));
        assertTrue(stored.isCached(uri));
        assertTrue(new File(stored.getFilePath(uri)).exists());
        assertEquals(uri, broadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void mergeKeepsTheNewerEntriesAndDeletesTheFilesTheyReplace() throws Exception {
        // The directory comes from getCachePath, so these files sit where the map looks for cached
        // files.
        File dir = new File(acs.getCachePath("one.mp3")).getParentFile();
        assertTrue(dir.mkdirs() || dir.isDirectory());
        assertTrue(new File(dir, "one.mp3").createNewFile());
        assertTrue(new File(dir, "two.mp3").createNewFile());
        List<String> deleted = new ArrayList<>();
        // The callback records each file deletion with its outcome; the newer map gets no
        // callback.
        AudioCacheMap older = new AudioCacheMap((file, path, success) -> deleted.add(file + " " + success));
        older.setFilePath("u1", "one.mp3");
        older.setFlag("u1", true);
        older.setFilePath("u2", "two.mp3");
        AudioCacheMap newer = new AudioCacheMap(null);
        // u1 in the newer map has progress but no file name, so the merge keeps one.mp3 and the
        // older cached flag.
        newer.setProgress("u1", 500);
        newer.setFilePath("u2", "two-1.mp3");
        newer.setState("u3", CacheItem.CacheState.QUEUED);

        older.mergeFrom(newer);

        CacheItem one = older.getItem("u1");
        assertEquals(500, one.progress);
        assertEquals("an entry without a file keeps the older file", "one.mp3", one.fileName);
        assertTrue(one.cached);
        assertEquals("two-1.mp3", older.getItem("u2").fileName);
        assertFalse(new File(dir, "two.mp3").exists());
        // Only two.mp3 is replaced, so exactly one deletion, for u2, succeeded.
        assertEquals(Collections.singletonList("u2 true"), deleted);
        // An entry found only in the newer map is added as it is.
        assertEquals(CacheItem.CacheState.QUEUED, older.getState("u3"));
    }

    @Test
    public void failedDownloadsBroadcastAnErrorMessage() {
        String missing = url("missing.mp3");
        // The test expects the error for this page to name the text/html type it was refused for.
        String page = url("7.html");
        sendToCache("DOWNLOAD", missing);
        sendToCache("DOWNLOAD", page);
        runStartedServices();

        List<Intent> errors = broadcasts("ERROR");
        // Errors arrive in the order the downloads were sent.
        assertEquals(2, errors.size());
        assertEquals(missing, errors.get(0).getStringExtra(EXTRA + "FILE"));
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(page, errors.get(1).getStringExtra(EXTRA + "FILE"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        for (String uri : new String[] {missing, page}) {
            assertEquals(CacheItem.CacheState.ERROR, acs.getCacheItem(uri).state);
            // A failed download leaves no file at its path.
            assertFalse(new File(acs.getFilePath(uri)).exists());
        }
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getPort() + "/" + name;
    }

    private Intent cacheIntent(String action, String uri) {
        return new Intent(PKG + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri);
    }

    private void sendToCache(String action, String uri) {
        acs.onStartCommand(cacheIntent(action, uri), 0, startId++);
    }

    private List<Intent> broadcasts(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((PKG + "AudioCache.broadcast." + name).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent broadcast(String name) {
        List<Intent> found = broadcasts(name);
        assertFalse("no " + name + " broadcast", found.isEmpty());
        // The last match, so a broadcast from an earlier step does not answer for a later one.
        return found.get(found.size() - 1);
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds, idling the main looper before each check.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idleMain();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /**
     * Does the system's part for a started-service intent of the cache: onStartCommand on one
     * instance per class, then waits for an IntentService's worker to finish.
     */
    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service;
        try {
            // Cache intents go to acs, the instance the test asserts on, not to a new one from
            // service().
            service = name.equals(AudioCacheService.class.getName()) ? acs
                    : service(Class.forName(name).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        service.onStartCommand(intent, 0, startId++);
        if (service instanceof IntentService) {
            // An IntentService handles intents on its own looper, read by reflection; idling it
            // runs the queued work before returning.
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
        }
        // Then the main looper runs, delivering broadcasts and handling anything the worker posted
        // there.
        idleMain();
    }

    /**
     * Delivers the started intents of the cache's own services until none is left, and returns
     * the others (such as an autoplay intent for AudioService).
     */
    private List<Intent> runStartedServices() {
        List<Intent> others = new ArrayList<>();
        idleMain();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Cache services and FileDownloader are run here, and the loop continues as they may
            // start more; any other started intent is returned instead.
            if (name.equals(FileDownloader.class.getName()) || name.startsWith(PKG + "AudioCache")) {
                deliver(intent);
            } else {
                others.add(intent);
            }
        }
        return others;
    }
}
