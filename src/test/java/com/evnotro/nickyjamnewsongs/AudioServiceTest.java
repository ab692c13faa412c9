/*
 * Drives AudioService under Robolectric the way the app's screens do, then checks its playback
 * state, the local broadcasts it sends and the playlist's current index. setUp builds a four-track
 * remote playlist whose URIs are registered with ShadowMediaPlayer as 3000 ms tracks. It also
 * registers a receiver that collects every state, text, position, track and error broadcast into
 * one ordered list, and binds the service to reach its instance. Commands go through send, which
 * calls onStartCommand and then idles the main looper so the shadow player's prepare and start
 * callbacks have run before any assertion. finishTrack moves the looper clock past a track's
 * length to fire completion, and tearDown destroys the service, unregisters the receiver and
 * clears any cache a test put.
 */
package com.evnotro.nickyjamnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The part before the '/' names the folder assets are read from and the screen class the
     * notification opens; the autoplay test also passes it as the id the service waits for.
     */
    private static final String ID = "Audio275751/playlist_759887_679314_275751";
    /**
     * remote() prefixes every track URI with this, but ShadowMediaPlayer answers those URIs from
     * the MediaInfo registered in setUp, so no server has to run.
     */
    private static final String HOST = "http://127.0.0.1:8089/";
    /**
     * Length in milliseconds of every registered track; finishTrack idles DURATION + 1 = 3001 ms
     * so completion has surely fired.
     */
    private static final int DURATION = 3000;
    private static final String[] TITLES = {"One", "Two", "Three", "Four"};

    private Application context;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Every intent the receiver hears, in arrival order; states() and last() read it, and tests
     * clear it to look only at what follows.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        // A fresh LocalBroadcastManager, so receivers left by other tests' screens hear nothing.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        context = RuntimeEnvironment.getApplication();
        List<AudioItem> items = new ArrayList<>();
        for (String title : TITLES) {
            items.add(remote(title));
        }
        // The current index is left for play() or the test to set.
        playlist = new Playlist(ID, null, items);
        for (AudioItem item : items) {
            // The second MediaInfo argument is a zero preparation delay, so prepare completes as
            // soon as the looper idles.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.uri), new MediaInfo(DURATION, 0));
        }
        // Filter as the screens' AudioServiceReceiver registers it.
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Only onCreate runs here; the tests start commands by calling onStartCommand themselves.
        controller = Robolectric.buildService(AudioService.class).create();
        // Bound the way the screens bind it.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(
                new Intent("com.evnotro.nickyjamnewsongs.audio.action.START", null, context, AudioService.class));
        // The tests call the service's methods directly through this instance rather than through
        // intents alone.
        service = (AudioService) binder.serviceRef.get();
    }

    @After
    public void tearDown() {
        // Destroying the service here means each test's setUp gets a newly created one.
        controller.destroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Puts null under AudioService.CACHE_FILE so the cache map that
        // cachedDownloadIsPlayedInsteadOfTheNetwork stores does not reach later tests.
        AudioCacheService.putCache(AudioService.CACHE_FILE, null);
    }

    private static AudioItem remote(String title) {
        // remote("Two") yields HOST + "two.mp3", a REMOTE item titled "Two"; the title is
        // lowercased only in the URI.
        return new AudioItem(HOST + title.toLowerCase() + ".mp3", title, null, AudioItem.TrackType.REMOTE);
    }

    /**
     * A negative trackIndex sends the action with no extras, as the Pause, Stop, Next and Previous
     * commands are sent here; with an index both TRACK_INDEX and PLAYER_TYPE 0 are added.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra("com.evnotro.nickyjamnewsongs.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.evnotro.nickyjamnewsongs.extra.PLAYER_TYPE", 0);
        }
        // Every call uses flags 0 and startId 1; the idle afterwards lets the player callbacks and
        // broadcasts run before the caller asserts.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    // What a screen's playTrack does.
    private void play(int index) {
        playlist.setCurrentIndex(index);
        service.setPlaylist(playlist);
        // Reset before every play so a start position or resume flag left by an earlier call does
        // not carry into this one.
        service.startPosition = 0;
        service.setResumePlayback(false);
        send(service.getPlayAction(), index);
    }

    private static void idle() {
        // idle runs only what is due now and does not move the clock, so a playing track does not
        // reach its end here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1));
    }

    /**
     * Keeps the STATE extra of each state broadcast in arrival order, e.g. ["Preparing",
     * "Playing"] after one play.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Scans the whole list and keeps the last match, so it returns the latest broadcast of that
     * action, or null if none was sent.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Checks that the service state, the playlist's index and the service's current item all agree
     * on the same track object.
     */
    private void assertPlaying(int index) {
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(index, playlist.getCurrentIndex());
        assertSame(playlist.getItem(index), service.getCurrentItem());
    }

    @Test
    public void playPauseResumeStop() {
        // Index 1 is the item titled "Two", which the text assertions below expect.
        play(1);
        assertPlaying(1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(0, last(AudioService.BROADCAST_STATE_CHANGED)
                .getIntExtra("com.evnotro.nickyjamnewsongs.extra.PLAYER_TYPE", -1));
        assertEquals("Two", last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .getStringExtra("com.evnotro.nickyjamnewsongs.extra.NOW_PLAYING_TEXT"));
        assertNotNull(last(AudioService.BROADCAST_TRACK_CHANGED));
        assertTrue(service.isPrepared() && service.isPlaying() && service.isStreaming());
        assertEquals(DURATION, service.getDuration());
        assertEquals("Two", service.getNowPlayingText());

        // Pause sends no index (-1 leaves the extras off).
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // The Play button sends the current index: the paused track resumes, it is not prepared
        // again.
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // Once stopped, position and duration are both reported as -1.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    @Test
    public void playWithoutTrackIndexPlaysTheCurrentTrack() {
        playlist.setCurrentIndex(2);
        service.setPlaylist(playlist);
        // No TRACK_INDEX extra is sent, so the service falls back to the index already set on the
        // playlist, here 2.
        send(service.getPlayAction(), -1);
        assertPlaying(2);
    }

    @Test
    public void notificationWhilePlayingOpensTheOwnerScreen() {
        play(2);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The content intent opens the screen class named after the id's folder, with
        // AutoPlayTrack set to the playing index 2 and fromNotification set.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.evnotro.nickyjamnewsongs.Audio275751", intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("AutoPlayTrack", -1));
        assertTrue(intent.getBooleanExtra("fromNotification", false));

        send(service.getStopAction(), -1);
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        play(0);
        send(service.getNextAction(), -1);
        assertPlaying(1);
        send(service.getNextAction(), -1);
        assertPlaying(2);
        send(service.getPreviousAction(), -1);
        assertPlaying(1);
        send(service.getPreviousAction(), -1);
        assertPlaying(0);
        // Repeat OFF: no track before the first, so playback goes on where it is.
        broadcasts.clear();
        send(service.getPreviousAction(), -1);
        assertPlaying(0);
        assertTrue(states().isEmpty());
    }

    @Test
    public void endOfTrackWithRepeatOffPlaysOnThenStopsAfterTheLast() {
        // Set before play here; from index 2 the end of the track plays index 3, and the end of
        // index 3 stops with the index left at 3.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        finishTrack();
        assertPlaying(3);
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void endOfTrackWithRepeatOneTrackPlaysItAgain() {
        play(1);
        // Set after playback has begun; the next assertion shows the service writes the mode
        // through to playlist.repeatMode.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        broadcasts.clear();
        finishTrack();
        assertPlaying(1);
        // A replay of the same track passes through Preparing again rather than only seeking back.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
    }

    @Test
    public void endOfTrackWithRepeatAllTracksWrapsToTheFirst() {
        play(3);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        // From the last index 3, the end of the track wraps to index 0.
        assertPlaying(0);
    }

    @Test
    public void endOfTrackWithShuffleFollowsThePlayOrder() {
        play(2);
        // Shuffle is turned on on the playlist after playback began; the service reports that
        // order from the playlist.
        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        playlist.shuffle();
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getShuffleMode());
        // Each track once, starting with the current one, then the end of the list.
        Set<AudioItem> played = new HashSet<>();
        played.add(service.getCurrentItem());
        // Three more ends for four titles; HashSet.add returns false on a repeat, so a track
        // played twice fails the test.
        for (int i = 1; i < TITLES.length; i++) {
            finishTrack();
            assertTrue(service.isPlaying());
            assertTrue(played.add(service.getCurrentItem()));
        }
        finishTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void seekMovesThePositionAndBroadcastsIt() {
        play(0);
        // idle after seekTo lets the position broadcast be delivered before it is read.
        service.seekTo(1500);
        idle();
        assertEquals(1500, last(AudioService.BROADCAST_POSITION_CHANGED)
                .getIntExtra("com.evnotro.nickyjamnewsongs.extra.SEEK_POSITION", -1));
        // playback goes on from there
        assertTrue(service.getPosition() >= 1500 && service.getPosition() < 1600);
    }

    @Test
    public void sourceThatFailsToPlayStopsAndBroadcastsError() {
        AudioItem broken = remote("Broken");
        // addException makes setting this URI as the data source throw, so the first play fails
        // before any Preparing state.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.uri), new IOException("no such file"));
        playlist = new Playlist(ID, null, Arrays.asList(broken));
        play(0);
        assertTrue(service.isStopped());
        // The error broadcast is the very last one received, after the Stopped state.
        assertEquals(AudioService.BROADCAST_ERROR, broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals("Unable to play Broken", last(AudioService.BROADCAST_ERROR)
                .getStringExtra("com.evnotro.nickyjamnewsongs.extra.ERROR_MESSAGE"));
        // Stopped comes first, so the screens' Stopped handler does not blank the message.
        assertEquals(Arrays.asList("Stopped"), states());
    }

    @Test
    public void errorWhilePlayingStopsAndBroadcastsError() {
        AudioItem dropped = remote("Dropped");
        MediaInfo info = new MediaInfo(DURATION, 0);
        // The shadow player raises an error 1000 ms into playback of this source.
        info.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dropped.uri), info);
        playlist = new Playlist(ID, null, Arrays.asList(dropped));
        play(0);
        assertTrue(service.isPlaying());
        // 1001 ms is just past the scheduled error offset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        assertTrue(service.isStopped());
        assertEquals("Unable to play Dropped", last(AudioService.BROADCAST_ERROR)
                .getStringExtra("com.evnotro.nickyjamnewsongs.extra.ERROR_MESSAGE"));
    }

    @Test
    public void assetIsPlayedFromThePlaylistFolder() {
        final List<DataSource> sources = new ArrayList<>();
        // The provider records every data source the player is given and answers each with a 3000
        // ms MediaInfo.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public MediaInfo get(DataSource source) {
                sources.add(source);
                return new MediaInfo(DURATION, 0);
            }
        });
        // The folder is the id's part before the '/': src/main/assets/Audio275751/track1.wav.
        playlist = new Playlist(ID, null, Arrays.asList(
                new AudioItem("track1.wav", "Asset", null, AudioItem.TrackType.ASSET)));
        play(0);
        assertPlaying(0);
        assertFalse(service.isStreaming());
        // Exactly one data source was set for the asset track.
        assertEquals(1, sources.size());
    }

    @Test
    public void cachedDownloadIsPlayedInsteadOfTheNetwork() throws IOException {
        File directory = new File(context.getFilesDir(), "audio_cache");
        // mkdirs must create the directory; it fails if the directory already exists.
        assertTrue(directory.mkdirs());
        File file = new File(directory, "two.mp3");
        // An empty file is enough: only its path has to exist and be registered with the shadow
        // player.
        new FileOutputStream(file).close();
        // Set before the map is built so the map uses this directory.
        AudioCacheMap.directory = directory.getPath();
        AudioCacheMap cache = new AudioCacheMap(null);
        String uri = playlist.getItem(1).uri;
        cache.setFilePath(uri, file.getPath());
        // The path and the flag together make the service play the local file, as the isStreaming
        // check below shows.
        cache.setFlag(uri, true);
        AudioCacheService.putCache(AudioService.CACHE_FILE, cache);
        // The service plays the file path, so that path, not the remote URI, needs a MediaInfo.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(DURATION, 0));

        play(1);
        assertPlaying(1);
        assertFalse(service.isStreaming());
        // Track 0 has no cache entry, so it still streams.
        play(0);
        assertTrue(service.isStreaming());
    }

    @Test
    public void autoplayLoadsTheMissingPlaylistAndPlaysItsTrack() {
        Intent load = new Intent("com.evnotro.nickyjamnewsongs.Audio275751.PlaylistManager.action.LOAD", null,
                context, Audio275751_PlaylistManager.class);
        // What AudioCacheService fires after a download: the track's index moved, its title did
        // not.
        Intent autoplay = new Intent("com.evnotro.nickyjamnewsongs.audio.action.PLAY", null, context, AudioService.class);
        autoplay.putExtra("com.evnotro.nickyjamnewsongs.extra.TRACK_INDEX", 0);
        autoplay.putExtra("com.evnotro.nickyjamnewsongs.extra.PLAYER_TYPE", 0);
        autoplay.putExtra("com.evnotro.nickyjamnewsongs.extra.PLAYLIST_ID", ID);
        autoplay.putExtra("com.evnotro.nickyjamnewsongs.extra.PLAYLIST_MANAGER_PREFIX",
                "com.evnotro.nickyjamnewsongs.Audio275751.PlaylistManager.");
        autoplay.putExtra("com.evnotro.nickyjamnewsongs.extra.TITLE", "Three");
        autoplay.putExtra("com.evnotro.nickyjamnewsongs.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 1, load, 0));
        service.onStartCommand(autoplay, 0, 1);
        idle();

        // No playlist was set on this service, so it only requested a load and plays nothing yet.
        assertNull(service.getPlaylist());
        assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());
        // A loaded playlist with a different id is ignored and the service stays stopped.
        AudioService.onPlaylistLoaded(new Playlist("Audio275790/playlist_other", null, Arrays.asList(remote("One"))));
        idle();
        assertTrue(service.isStopped());

        AudioService.onPlaylistLoaded(playlist);
        idle();
        assertSame(playlist, service.getPlaylist());
        // The track is found by its title "Three", which is index 2, not by the index 0 the intent
        // carried.
        assertPlaying(2);
    }

    @Test
    public void timeFormatGivesMinutesAndSeconds() {
        // 65000 ms gives "1:05" with seconds padded to two digits; 3723000 ms gives "62:03", so
        // minutes are not split into hours; a negative time gives "0:00".
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("62:03", TimeFormat.format(3723000));
        assertEquals("0:00", TimeFormat.format(-1));
    }

    @Test
    public void blinkTimerTicksEveryHalfSecondUntilStopped() {
        final int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        // A second start while running does not add a second tick loop.
        timer.start();
        // A second start while running does not add a second tick loop.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // 1500 ms at one tick per 500 ms gives 3; a second loop would give 6.
        assertEquals(3, ticks[0]);
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // After stop no more ticks arrive, so the count stays at 3.
        assertEquals(3, ticks[0]);
    }
}
