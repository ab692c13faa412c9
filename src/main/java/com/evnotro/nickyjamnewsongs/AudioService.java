package com.evnotro.nickyjamnewsongs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one Playlist with a MediaPlayer. The screens bind it with the START action,
 * hand it their Playlist object with setPlaylist (the very object: a screen whose playlist has the
 * same id adopts the service's object, so index and order changes are shared) and drive it with
 * the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions. It reports through local broadcasts
 * (category DEFAULT): STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED
 * and ERROR. Positions and durations are milliseconds.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    static final String ACTION_PREFIX = "com.evnotro.nickyjamnewsongs.audio.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    static final String BROADCAST_PREFIX = "com.evnotro.nickyjamnewsongs.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    static final String EXTRA_PREFIX = "com.evnotro.nickyjamnewsongs.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * The cache file the screens switch AudioCacheService to; its map is looked up in the cache
     * service's static registry to find downloaded copies of remote tracks.
     */
    static final String CACHE_FILE = "audio_cache.dat";
    static final String NOTIFICATION_CHANNEL_ID = "audio_playback";

    /**
     * The running instance, for the static hooks the PlaylistManagers call from their worker
     * threads. Set in onCreate, cleared in onDestroy.
     */
    private static volatile AudioService instance;

    /**
     * Position to seek to when the next track is prepared, used only after setResumePlayback(true).
     * The screens zero it after every setPlaylist.
     */
    public int startPosition;

    private boolean resumePlayback;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean prepared;
    private boolean streaming;
    private int playerType;
    private boolean foreground;

    /**
     * An autoplay PLAY that arrived for a playlist the service does not hold waits here until
     * onPlaylistLoaded hands over the playlist with this id.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingTitle;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            prepared = true;
            if (resumePlayback && startPosition > 0) {
                mp.seekTo(startPosition);
            }
            mp.start();
            setState(PlaybackState.Playing);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp == player) {
                onTrackEnded();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                fail(currentItem);
            }
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            // At an end of the list with repeat OFF the cursor stays and so does playback.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * TRACK_INDEX defaults to the playlist's current index (0 when it has none). The item already
     * loaded is resumed when paused and left alone while preparing or playing; any other item is
     * started. With PLAYLIST_ID naming a playlist the service does not hold, the PLAYLIST_LOAD_INTENT
     * is sent and playback waits for onPlaylistLoaded.
     */
    private void handlePlay(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        pendingPlaylistId = null;
        if (playlistId != null && (playlist == null || playlist.size() == 0 || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent == null) {
                return;
            }
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item != null && state != PlaybackState.Stopped && AudioItem.areEqual(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    private void onLoadedPlaylist(Playlist loaded) {
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        pendingPlaylistId = null;
        setPlaylist(loaded);
        int index = pendingTrackIndex;
        // The title the download was started for picks the track when the index no longer
        // points at it.
        AudioItem item = loaded.getItem(index);
        if (pendingTitle != null && (item == null || !pendingTitle.equals(item.title))) {
            for (int i = 0; i < loaded.size(); i++) {
                AudioItem candidate = loaded.getItem(i);
                if (candidate != null && pendingTitle.equals(candidate.title)) {
                    index = i;
                    break;
                }
            }
        }
        startTrack(index < 0 ? Math.max(loaded.getCurrentIndex(), 0) : index);
    }

    /**
     * Moves the playlist to index and prepares that item asynchronously: Preparing now, Playing
     * once prepared. A downloaded copy in the audio cache is preferred to the network.
     */
    private void startTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        prepared = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            String cachedPath = getCachedPath(item);
            if (cachedPath != null) {
                streaming = false;
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                streaming = false;
                String folder = playlist.folder;
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
            return;
        }
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
        localBroadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
    }

    /**
     * Path of the downloaded copy of a remote track, or null when the cache holds no file for it.
     */
    private static String getCachedPath(AudioItem item) {
        if (item.isAsset() || item.uri == null) {
            return null;
        }
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (cache == null || !cache.isCached(item.uri)) {
            return null;
        }
        String path = cache.getFilePath(item.uri);
        return path != null && path.length() > 0 && new File(path).exists() ? path : null;
    }

    /**
     * The playlist picks the next track by its repeat mode and play order: ONE_TRACK keeps the
     * track, ALL_TRACKS wraps to the first one, and OFF has none after the last one, so playback
     * stops there.
     */
    private void onTrackEnded() {
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
            stopSelf();
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        pendingPlaylistId = null;
        releasePlayer();
        prepared = false;
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    /**
     * The item could not be played: playback stops, then ERROR carries the message, so the screens
     * show it after the Stopped state has blanked their title.
     */
    private void fail(AudioItem item) {
        releasePlayer();
        prepared = false;
        setState(PlaybackState.Stopped);
        String name = item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.uri;
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, name));
        localBroadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        updateNotification();
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        localBroadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * In the foreground while preparing or playing; a paused track keeps its notification, a
     * stopped one removes it. A tap opens the playlist's screen with the current track.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            if (foreground) {
                stopForeground(true);
                foreground = false;
            }
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(state != PlaybackState.Paused);
        // The owner screen's class has the simple name of the playlist's folder.
        if (playlist != null && playlist.folder != null && playlist.folder.length() > 0) {
            Intent intent = new Intent();
            intent.setClassName(this, getPackageName() + "." + playlist.folder);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("AutoPlayTrack", playlist.getCurrentIndex());
            intent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        if (state == PlaybackState.Paused) {
            if (foreground) {
                stopForeground(false);
                foreground = false;
            }
            notificationManager.notify(R.id.audio_playback_notification, builder.build());
        } else {
            startForeground(R.id.audio_playback_notification, builder.build());
            foreground = true;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the object itself (never a copy), whose repeat mode and order then drive the end of a
     * track. Playback of the current item goes on; a following PLAY picks the track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null && playlist.repeatMode != null) {
            repeatMode = playlist.repeatMode;
        }
    }

    /**
     * With true, the next prepared track starts at startPosition instead of 0.
     */
    public void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * -1 while no track is prepared.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * -1 while no track is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the current track comes from the network, false for an asset or a cached file.
     */
    public boolean isStreaming() {
        return state != PlaybackState.Stopped && streaming;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * The current track's title (its uri when it has none), or no_track when nothing is loaded.
     */
    public String getNowPlayingText() {
        if (currentItem == null || state == PlaybackState.Stopped) {
            return getString(R.string.no_track);
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Also the repeat mode of the playlist being played, which picks the track after the end of
     * one.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    /**
     * The order of the playlist being played, SEQUENTIAL without one.
     */
    public Playlist.PlaylistOrder getShuffleMode() {
        return playlist != null && playlist.order != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    /**
     * Called by a PlaylistManager on its worker thread after loading a playlist file. A PLAY that
     * waits for a playlist with this id starts on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service == null || playlist == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.onLoadedPlaylist(playlist);
            }
        });
    }

    /**
     * Called by a PlaylistManager on its worker thread with the playlist from before the
     * expansion. The expanded playlist reaches the service from the screen (setPlaylist), so
     * there is nothing to do here.
     */
    public static void onPlaylistExpanded(Playlist parent) {
    }
}
