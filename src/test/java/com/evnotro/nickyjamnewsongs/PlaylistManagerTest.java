/*
 * Runs the same checks against each of six PlaylistManager IntentServices, one parameter set per
 * screen, using that screen's action and broadcast prefix. deliver creates the manager, queues all
 * intents through onStartCommand, then idles the worker looper so they are handled in order, and
 * the main looper so LocalBroadcastManager delivers the results to the receiver registered in
 * listen. The status and current-playlist accessors are static methods reached by reflection under
 * either of two names. Tests cover loading a fresh, stale, missing and unreadable file, saving
 * with and without a playlist, cancelling, and expanding an M3U fetched from a local MediaServer.
 */
package com.evnotro.nickyjamnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.evnotro.nickyjamnewsongs.stubs.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each PlaylistManager gets its actions as Android delivers them (onStartCommand, then its worker
 * thread and the main looper run) under the canonical action, extra and broadcast strings.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PACKAGE = "com.evnotro.nickyjamnewsongs.";
    /**
     * Extras share one package-wide prefix, unlike actions and broadcasts, which carry the
     * screen's name through prefix().
     */
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    /**
     * One day in milliseconds, used as the maximum age for loads.
     */
    private static final long DAY = 86400000L;

    /**
     * Each run is named by its screen string, the second element of each row.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {Audio275751_PlaylistManager.class, "Audio275751"},
                {Audio275775_PlaylistManager.class, "Audio275775"},
                {Audio275790_PlaylistManager.class, "Audio275790"},
                {Audio275800_PlaylistManager.class, "Audio275800"},
                {Audio275814_PlaylistManager.class, "Audio275814"},
                {Audio275835_PlaylistManager.class, "Audio275835"},
        });
    }

    private final Class<? extends IntentService> manager;
    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    public PlaylistManagerTest(Class<? extends IntentService> manager, String screen) {
        this.manager = manager;
        this.screen = screen;
    }

    @Before
    public void listen() {
        // A fresh LocalBroadcastManager, so receivers left by other tests' screens hear nothing.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        // The receiver hears these five broadcasts under the current screen's prefix, and no
        // others.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private String prefix() {
        // For "Audio275775" this gives
        // "com.evnotro.nickyjamnewsongs.Audio275775.PlaylistManager.".
        return PACKAGE + screen + ".PlaylistManager.";
    }

    private Intent action(String name) {
        return new Intent(prefix() + "action." + name, null, app, manager);
    }

    private Intent load(String fileName, long maxAge) {
        return action("LOAD").putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Delivers the intents in order and runs the worker thread, then the broadcasts. */
    private void deliver(Intent... intents) {
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager);
        IntentService service = controller.create().get();
        int startId = 1;
        for (Intent intent : intents) {
            // Start ids rise from 1; all intents are queued before the worker runs, so a CANCEL
            // given first is handled before a later LOAD.
            service.onStartCommand(intent, 0, startId++);
        }
        // IntentService's own worker looper; idling it runs onHandleIntent for each queued intent.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(worker).idle();
        // Broadcasts sent from the worker reach the receiver only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
    }

    private Object callStatic(String[] names, Class<?> type, Object argument) throws Exception {
        for (String name : names) {
            try {
                // A null type looks up and invokes a no-argument static method; otherwise a
                // one-argument method with that parameter type.
                Method method = type == null ? manager.getDeclaredMethod(name) : manager.getDeclaredMethod(name, type);
                method.setAccessible(true);
                return type == null ? method.invoke(null) : method.invoke(null, argument);
            } catch (NoSuchMethodException e) {
                // the manager's own name is the other one
            }
        }
        // Reached only when none of the names exists on the manager, with the tried names in the
        // message.
        throw new NoSuchMethodException(Arrays.toString(names));
    }

    private PlaylistStatus status() throws Exception {
        // The application is passed as a ContextWrapper to match the accessor's parameter type.
        return (PlaylistStatus) callStatic(new String[] {"readStatus", "getStatus"}, ContextWrapper.class, app);
    }

    private Playlist current() throws Exception {
        return (Playlist) callStatic(new String[] {"getCurrentPlaylist", "getLoadedPlaylist"}, null, null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        callStatic(new String[] {"setCurrentPlaylist", "setLoadedPlaylist"}, Playlist.class, playlist);
    }

    private Intent only(String broadcast) {
        // The received list is the failure message, so an unexpected extra broadcast shows up in
        // the output.
        assertEquals(received.toString(), 1, received.size());
        Intent intent = received.get(0);
        assertEquals(prefix() + "broadcast." + broadcast, intent.getAction());
        return intent;
    }

    private void assertNotLoaded(PlaylistStatus status) throws Exception {
        Intent intent = only("PLAYLIST_NOT_LOADED");
        assertEquals(status.name(), intent.getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, status());
    }

    private Playlist saved(String fileName, String id) throws Exception {
        // Three items, which loadOfAFreshFileMakesItCurrent checks through current().size().
        Playlist playlist = PlaylistModelTest.playlist(id, 3);
        new Playlist.PlaylistFile(playlist).save(app, fileName);
        return playlist;
    }

    @Test
    public void loadOfAFreshFileMakesItCurrent() throws Exception {
        saved("fresh.json", screen + "/fresh");
        deliver(load("fresh.json", DAY));
        Intent intent = only("PLAYLIST_LOADED");
        assertEquals("fresh.json", intent.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(screen + "/fresh", intent.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(screen + "/fresh", current().id);
        assertEquals(3, current().size());
    }

    @Test
    public void loadOfAnOldFileIsStaleUnlessMaxAgeIsZero() throws Exception {
        saved("old.json", screen + "/old");
        // The modification time is pushed two days back, past the one-day maximum; the second load
        // with maxAge 0 accepts the file whatever its age.
        assertTrue(app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * DAY));
        deliver(load("old.json", DAY));
        assertNotLoaded(PlaylistStatus.STALE);

        received.clear();
        deliver(load("old.json", 0L));
        only("PLAYLIST_LOADED");
    }

    @Test
    public void loadOfAMissingFileIsNotFound() throws Exception {
        deliver(load("missing.json", DAY));
        assertNotLoaded(PlaylistStatus.NOT_FOUND);
    }

    @Test
    public void loadOfAnUnreadableFileIsAnErrorAndKeepsTheCurrentPlaylist() throws Exception {
        Playlist before = PlaylistModelTest.playlist(screen + "/before", 1);
        setCurrent(before);
        FileOutputStream out = app.openFileOutput("bad.json", 0);
        // Truncated JSON, so the file exists but cannot be parsed.
        out.write("{\"items\": 5".getBytes("UTF-8"));
        out.close();
        deliver(load("bad.json", DAY));
        assertNotLoaded(PlaylistStatus.ERROR_LOADING);
        // The failed load leaves the very same object current.
        assertSame(before, current());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        setCurrent(PlaylistModelTest.playlist(screen + "/saved", 2));
        deliver(action("SAVE").putExtra(EXTRA + "FILENAME", "out.json"));
        assertEquals("out.json", only("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "out.json");
        assertEquals(screen + "/saved", file.toPlaylist(app).id);
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() throws Exception {
        setCurrent(null);
        deliver(action("SAVE").putExtra(EXTRA + "FILENAME", "out.json"));
        // Saving with no current playlist sends ERROR, not PLAYLIST_SAVED, with the status name as
        // an extra.
        assertEquals("ERROR_SAVING", only("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelledManagerReportsLaterLoadsAsCancelled() throws Exception {
        saved("fresh.json", screen + "/fresh");
        // Both intents go to one manager instance, so the cancel recorded by the first affects the
        // load that follows.
        deliver(action("CANCEL"), load("fresh.json", 0L));
        Intent intent = only("ERROR");
        assertEquals("CANCELLED_LOADING", intent.getStringExtra(EXTRA + "STATUS"));
        assertEquals("fresh.json", intent.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    private Intent expand() {
        // The Audio275751 resource arrays are used for every screen's manager.
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio275751_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio275751_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio275751_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio275751_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Playlist seed() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The folder part "Audio275751" is what expanded.folder is expected to be after expanding.
        builder.id = "Audio275751/playlist_test";
        Playlist seed = builder.build();
        setCurrent(seed);
        return seed;
    }

    @Test
    public void expandFetchesTheM3uAndSavesTheResult() throws Exception {
        seed();
        // Port 8089 is fixed because the track URIs the assertions look up name it.
        MediaServer server = new MediaServer(8089, new File("stubs/media"));
        server.start();
        try {
            deliver(expand());
        } finally {
            server.stop();
        }
        // Exactly two broadcasts, in order: PLAYLIST_EXPANDED then PLAYLIST_SAVED, since
        // SAVE_AFTER_EXPANDING is set.
        assertEquals(received.toString(), 2, received.size());
        assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals("Audio275751/playlist_test", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(prefix() + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, status());

        int entries = app.getResources().getStringArray(R.array.Audio275751_track_files).length;
        Playlist expanded = current();
        // The playlist.m3u entry is gone and the playlist holds one more item than the resource
        // list.
        assertEquals(entries + 1, expanded.size());
        assertTrue(expanded.indexOfUri("http://127.0.0.1:8089/playlist.m3u") == -1);
        AudioItem track = expanded.getItem(expanded.indexOfUri("http://127.0.0.1:8089/remote3.wav"));
        assertNotNull(track);
        assertEquals("Remote Song Three", track.title);
        assertEquals(AudioItem.TrackType.REMOTE, track.type);
        assertEquals("Audio275751", expanded.folder);

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "expanded.json");
        // The saved file reads back to a playlist with the same content as the one in memory.
        assertTrue(file.toPlaylist(app).contentEquals(expanded));
    }

    @Test
    public void expandThatCannotFetchTheM3uIsAnError() throws Exception {
        Playlist seed = seed();
        // An empty directory to serve from, so fetching the M3U fails.
        MediaServer server = new MediaServer(8089, Files.createTempDirectory("empty").toFile());
        server.start();
        try {
            deliver(expand());
        } finally {
            server.stop();
        }
        Intent intent = only("ERROR");
        assertEquals("ERROR_EXPANDING", intent.getStringExtra(EXTRA + "STATUS"));
        assertEquals("Audio275751/playlist_test", intent.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        // The failed expand leaves the seed playlist object current.
        assertSame(seed, current());
    }
}
