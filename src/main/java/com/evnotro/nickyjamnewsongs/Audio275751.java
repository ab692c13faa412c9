/*
 * Shows a playlist of audio tracks with player controls and drives playback through a bound
 * AudioService, keeping the list, seek bar, title and mode indicators in step with what the
 * service reports. The playlist is either built from resource arrays in onCreate or, when
 * expandable, loaded or expanded by Audio275751_PlaylistManager. In that case the playlist object
 * passes through the manager's setCurrentPlaylist and getCurrentPlaylist, and local broadcasts to
 * PlaylistManagerReceiver signal completion. onStart binds the audio and cache services and
 * registers receivers, and onStop undoes all of it. The connections pick up pending autoplay
 * requests and start a CacheSyncTask that reconciles cache states in the background. Context menu
 * actions set a track as a system sound after permission steps, share it, manage its cached copy,
 * or show its metadata in a track info dialog.
 */
package com.evnotro.nickyjamnewsongs;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button, row-click and row-context-menu callbacks, so the control buttons and
 * PlaylistAdapter all route user input back into onClick, onItemClick and onCreateItemContextMenu
 * of this activity.
 */
public class Audio275751 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable passes it this activity and the
     * "material" name on each call.
     */
    private static AndromoActivity.ParentActivityHelper activityHelper = new AndromoActivity.ParentActivityHelper();
    private int toolbarSwatch;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Clicks, menu choices and
     * broadcasts can arrive before the bind completes, which is why almost every use checks it for
     * null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Holds the result of bindService from onStart, and is set again when the connection arrives,
     * so onStop unbinds only after a bind attempt that the system accepted.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created and started by cacheConnection once the cache service is connected, and cancelled
     * and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the contents of the track info dialog (id 2). fillTrackInfo or the
     * metadata callback fills them, prepareTrackInfoDialog reads them, and onSaveInstanceState
     * saves each one so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched while the progress dialog (id 3) shows. It is saved as
     * GettingTrackInfo, and a restored non-null value makes onCreate treat the track info as still
     * in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task; cancelling the progress dialog or destroying the activity cancels
     * it, and the result callbacks clear it.
     */
    MetadataTask pendingTask;
    /**
     * Uri compared by isNewBadHtml: a live stream whose uri equals it skips the network lookup and
     * shows empty stream info. Declared volatile, so a write on one thread is visible to reads on
     * another.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track resources need the playlist manager.
     * Then onStop saves the playlist and onRestart reloads or re-expands it; saved as
     * PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both a playlist and a bound service exist; onCreate resets it
     * to false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean startRefreshWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set for
     * expandable playlists and saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open; closing the dialog clears it, and it
     * gates both filling the dialog and saving its scroll position.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheListener cachedProgressHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appNameResId = -1;
    /**
     * -1 in both fields means no request for a ringtone-type sound is waiting. The two request
     * methods store the request code (1 ringtone, 2 notification, 3 alarm) and the track position
     * here so the permission callbacks can finish the job later.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackPosition = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, created on first use.
     */
    private Toast toast = null;
    /**
     * Starting colours used until applyThemeColors replaces them: accentColor tints the main
     * controls and labels, tintColor the shuffle and repeat indicators.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * serviceBound is true only between onServiceConnected and either onServiceDisconnected or
     * onStop; serviceBindRequested marks a bindService call whose connection may not have arrived
     * yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blinker applies on its next tick; it flips after every tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so results posted through it by the
     * metadata callbacks run dialog calls on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Read once in onCreate from the default display; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView first has both a playlist and a service consumes
     * it and resets it to -1.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Once the service is bound, the activity adopts the service's playlist when isSameAs matches,
     * so list and player share one object. When the service has no playlist, it gets this
     * activity's playlist instead. Either way, any pending autoplay runs afterwards.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; the null checks on audioService
            // below guard the value it yields.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A paused track of this playlist resumes the blinking time label that onStop's
            // unbinding left behind.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as none, so the activity's list is
                // handed over; a non-empty one is adopted only when isSameAs matches and is
                // otherwise left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startPosition and the resume flag are reset whenever a playlist is
                        // shared with or handed to the service, as playTrack does too.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // A specific AutoPlayTrack index wins over autoPlayPending, which plays index 0.
                // Both flags are cleared here, so the autoplay happens once per request.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Switches the cache to audio_cache.dat, then folds the per-activity file
            // Audio275751_cache.dat into it through mergeAndDelete before the sync task reads any
            // cache items.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio275751_cache.dat");
            // The cache sync task needs the cache service, so it runs once the service is connected.
            cacheTask = new CacheSyncTask();
            cacheTask.host = Audio275751.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Drops the progress holder tied to the lost cache service.
            cachedProgressHolder = null;
        }
    };

    // Toggles the current-time label while playback is paused.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The current flag is applied first and then flipped. Starting from false, the
                // first tick hides the label, the next shows it, and so on.
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing. Each run updates the bar and the
     * label, then reposts itself only if isPlaying still holds, so the loop ends by itself on
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 is what getPosition gives when there is no position; the label then reads
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Joins the lower-cased type name and the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return (new StringBuilder()).append("Audio".toLowerCase()).append("_event").toString();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275751_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens come from the activity_000_classes string
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text for one track. The title comes first, then whichever of album, artist
     * and year are non-empty in parentheses, and the uri for remote items. Everything is passed
     * through the listening_to format. With no title the uri alone is used, and with neither the
     * format gets an empty string.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String titleText = audioItem.title;
            if (titleText != null && titleText.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", empty album, artist "Ann", year "2001" takes the artist
                // branch and gives "Song (Ann, 2001)". Adding album "Hits" gives "Song (Hits, Ann,
                // 2001)". With only the year it gives "Song (2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = titleText + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    titleText = details + ")";
                }
                // Remote items also carry their uri after one space, so the example above becomes
                // "Song (Ann, 2001) " followed by the uri.
                text = audioItem.isRemote()
                        ? (titleText.length() > 0 ? titleText + " " : titleText) + audioItem.uri
                        : titleText;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second permission step for setting a track as a system sound. It stores the request so later
     * callbacks can finish it, and asks for WRITE_EXTERNAL_STORAGE if that is missing. When the
     * system says a rationale should be shown, an explanation dialog comes first. When the
     * permission is already granted, setMediaAs runs at once and the stored request is cleared.
     */
    private void requestStorageThenSet(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionTrackPosition = position;
        // Any value other than PackageManager.PERMISSION_GRANTED means the permission still has
        // to be requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog defers the real request to its OK button; the cancel button,
            // any other button and a cancel by back press all drop the stored request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Only the positive button continues, and it
                                    // reuses the stored permissionRequestCode, which must still
                                    // hold the value set above.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionTrackPosition = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio275751.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        return;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackPosition = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackPosition = -1;
                            }
                        });
                return;
            }
            // The answer arrives in onRequestPermissionsResult under requestCode, which then
            // completes or drops the request using permissionTrackPosition.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Codes 1, 2 and 3 match the context menu group ids and onRequestPermissionsResult; an
        // unknown code does nothing but still clears the stored request below.
        switch (requestCode) {
            case 1:
                setMediaAs(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setMediaAs(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setMediaAs(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionTrackPosition = -1;
    }

    /**
     * Sends a LOAD request naming Audio275751_playlist.json to the playlist manager.
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that
     * follows, and calls expandPlaylist on the latter. maxAgeMillis goes along as
     * MAX_AGE_MILLISECS; callers pass 86400000, which is 24 hours, or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.evnotro.nickyjamnewsongs.Audio275751.PlaylistManager.action.LOAD", null, this,
                Audio275751_PlaylistManager.class);
        intent.putExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.FILENAME", "Audio275751_playlist.json");
        intent.putExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the trackInfo fields for a stream, or for a track whose tags could not be read. The
     * title gains the stream's current song when there is one, and the shoutcast section gets a
     * block of status, listener and bitrate lines. Artist, album and year are set empty, so
     * prepareTrackInfoDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // ShoutcastInfo.empty() is compared by reference, so only that exact object counts as no
        // stream data; a null info is handled the same way.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio One" and song title "Tune" give "Radio One", an empty
            // line, then "Tune"; an empty song title leaves just "Radio One".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            // Each status part ends with a line separator except the last. A serverStatus of 0
            // reads as offline and any other value as online.
            shoutcastText = new StringBuilder()
                    .append(getString(info.serverStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Receives stream metadata for a live item and shows it. The pending fields are cleared at
     * once, and the dialog work is posted through handler so it runs on the activity's thread.
     * There the progress dialog 3 is removed, which makes the next showDialog(3) build it afresh,
     * then dialog 2 opens scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and dims it with tintColor. SHUFFLE keeps the current
     * icon and tints it with accentColor. Any other order resets the icon to the dim look.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder playlistOrder) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (playlistOrder) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle order to both the activity's playlist and the service's playlist, which
     * may be different objects. It then updates the indicator, stores the order's name under
     * PLAYLIST_MODE and shows the toast if one is given. commit returns after the write, so
     * getSavedShuffleMode reads the new value straight afterwards.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String toastMessage) {
        if (playlist != null) {
            playlist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
            // A null activity playlist always leads to a reshuffle of the service playlist.
            // Otherwise the service playlist is reshuffled only when hasSameItems reports that
            // it does not share the activity playlist's order.
            if (order == Playlist.PlaylistOrder.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameItems(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(order);
        SharedPreferences sharedPrefs = getAudioPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK shows the repeat-one icon in the accent
     * colour, and ALL_TRACKS shows the plain icon in the accent colour. The setColorFilter call
     * after the switch applies the chosen colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, updates the indicator,
     * and stores the mode name under REPEAT_MODE. The repeat button's cycle and getSavedRepeatMode
     * read that value back. A null or empty toastMessage, as the menu items pass, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPrefs = getAudioPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; a
     * cancel by back press or outside touch goes to cancelAction instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener action,
            DialogInterface.OnCancelListener cancelAction) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, action).setNegativeButton(android.R.string.cancel, action).setOnCancelListener(cancelAction).create().show();
    }

    /**
     * The pause button shows only when the service is playing this activity's playlist; playing
     * another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and getCachePath points at
     * an existing file; CacheSyncTask uses it to decide whether a cached flag still holds.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True when uri is non-null and differs from lastBadHtml; prepareTrackInfoDialog uses it to
     * decide whether a live stream needs a metadata lookup.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First permission step: explains why system settings must be writable, and on OK opens the
     * system screen that grants write-settings access to this package, with request code 50.
     * onActivityResult then checks canWriteSettings and continues with requestStorageThenSet using
     * the stored code and position. Any other answer clears them.
     */
    private void requestSettingsThenSet(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionTrackPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackPosition = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place in the
     * track it is on. When the service already holds a playlist, its playback state is copied
     * over. Where content differs but the playlist is the same by isSameAs, the current index is
     * also carried across. A playlist that is neither equal nor the same stays in the service
     * untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // The receivers assign playlist to newPlaylist before calling, so this compares
                // the service's list with the new one. Equal content needs no index fix-up; a
                // different playlist returns early.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service is on index 3, but its item there differs from the
                    // service's current item. The current item is then looked up in newPlaylist,
                    // first by equality and then by uri. If it is found at index 5, newPlaylist's
                    // current index becomes 5; if not found, the index is left unchanged.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.areEqual(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Runs for equal content too, so the new object reports the same playing, paused
                // or stopped state as the service.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist, had equal content, or held the same
            // playlist, so in these cases the service ends up holding newPlaylist from the start
            // of the track.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast and only swaps its text, so quick taps on shuffle or repeat update a single
     * toast instead of creating a new one each time.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Recolours the player controls. swatch -1 means derive the accent from the toolbar theme; any
     * other value is used directly as the accent. tintColor is then a dimmed mix for the shuffle
     * and repeat indicators. onCreate calls this with -1, and onToolbarSwatchReady calls it with
     * the toolbar's colour.
     */
    private void applyThemeColors(int swatch) {
        if (swatch == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // getContrastColor is given the toolbar's primary colour. Without a toolbar_theme
                // attribute, accentColor keeps its earlier value.
                swatch = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
                accentColor = swatch;
            }
        } else {
            accentColor = swatch;
        }
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // Without a toolbar theme tintColor simply equals accentColor.
            tintColor = ThemeUtils.getDimColor(ThemeUtils.getPrimaryColor(this, toolbarTheme), accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Sets the track at position as the ringtone, notification sound or alarm sound by handing it
     * to SetRingtoneService. Checks run in order: external storage mounted, a playlist present, a
     * valid position, not a live stream, and a phone radio for ringtones. The first failed check
     * shows its own toast and stops.
     */
    private void setMediaAs(int position, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams have no file to copy; the message names the sound type through
                    // getRingtoneTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // On devices without a phone radio only the ringtone type is refused;
                    // notification and alarm sounds still go ahead.
                    if (!hasPhoneFeature() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the type travel as extras; the receiver
                    // registered in onStart listens for this service's RINGTONE_SET and ERROR
                    // broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evnotro.nickyjamnewsongs.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evnotro.nickyjamnewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evnotro.nickyjamnewsongs.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Makes position the current track and asks the service to play it. If the service is not
     * bound yet, a bind is requested and the UI waits for onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set even when no play request follows, so the list still marks the
            // selection.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // recyclerView is set from onCreate onward. The request goes out only when the adapter has
        // an item at position and the service is known; the playlist is handed over first, so the
        // service plays this list.
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            // Starting the service with its play action, and not only binding it, keeps it running
            // after onStop unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evnotro.nickyjamnewsongs.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes updatePlayerUi look the view up again and take the
            // service's now-playing text as the title.
            titleView = null;
            // Without a bound connection, the UI refresh waits for onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other type throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type) {
        int nameResId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    /**
     * statusText is kept so updatePlayerUi and the broadcast handlers can tell whether the
     * no_track placeholder is showing, and so onSaveInstanceState can restore the title.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the playlist manager service and has
     * it saved afterwards. The built playlist is stored with setCurrentPlaylist before
     * startService sends the EXPAND intent. The refresh animation runs until PLAYLIST_EXPANDED,
     * ERROR_EXPANDING or onStop stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evnotro.nickyjamnewsongs.Audio275751.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio275751_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id string onCreate gives the playlist it builds from resources.
        builder.id = "Audio275751/playlist_759887_679314_275751";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        // The saved shuffle and repeat modes go into the new playlist, so an expanded list keeps
        // the user's choices.
        builder.order = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio275751_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio275751_track_files);
        intent.putExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio275751_track_titles);
        intent.putExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio275751_track_descriptions);
        intent.putExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio275751_track_types);
        intent.putExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.FILENAME", "Audio275751_playlist.json");
        // The manager is asked to save after expanding; the EXPANDED handling in
        // PlaylistManagerReceiver does not call savePlaylist itself, unlike the LOADED handling.
        intent.putExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use, and scrolls back
     * to the saved row. It then runs any pending autoplay, provided both a playlist and a service
     * are present; otherwise the pending flags stay for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio275751));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex comes from savePlaybackState, so the list reopens at the first fully visible
        // row of the last visit, or at 0 when nothing was saved.
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            int listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Reads as stopped, or paused on another playlist; a paused track of this same
                // playlist is not restarted. Example: paused on this playlist makes alreadyPlaying
                // true and nothing plays, while paused on another playlist starts the requested
                // track.
                if (audioService.isStopped() || audioService.isPaused() && !alreadyPlaying) {
                    playTrack(pendingAutoPlayTrack);
                }
                // Cleared even when nothing started, so the request is spent once a playlist and a
                // service are both present.
                pendingAutoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !alreadyPlaying) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes. The list position and player state
     * go to getPreferences(Context.MODE_PRIVATE) instead.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.evnotro.nickyjamnewsongs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when the key is missing. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. The fallbacks
     * to the playlist, then the service, then OFF apply only when getAudioPrefs returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences sharedPrefs = getAudioPrefs();
        Playlist.RepeatMode repeatMode;
        if (sharedPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern as getSavedRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; the shuffle
     * button, the menu check marks and new playlists all read the order from here.
     */
    private Playlist.PlaylistOrder getSavedShuffleMode() {
        SharedPreferences sharedPrefs = getAudioPrefs();
        Playlist.PlaylistOrder playlistOrder;
        if (sharedPrefs != null) {
            playlistOrder = Playlist.PlaylistOrder.valueOf(
                    sharedPrefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        } else {
            playlistOrder = null;
        }
        if (playlistOrder == null) {
            if (playlist != null) {
                return playlist.order;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return playlistOrder;
    }

    /**
     * Stores the first fully visible row for refreshPlaylistView, plus the playlist's playback
     * state and current index, in the activity's own preferences. Runs from onPause and before a
     * refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist is the same playlist as the activity's by isSameAs. This
     * gates the seek bar, the play and pause buttons, prev and next routing and every
     * AudioServiceReceiver broadcast.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) write-settings access comes with installation, so only newer
     * versions need the Settings.System.canWrite check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone, so the ringtone option stays available then.
     */
    private boolean hasPhoneFeature() {
        // "phone" is the value of Context.TELEPHONY_SERVICE.
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            // The refresh item is not available yet; start once the options menu is created.
            startWhenReady = true;
        }
        // startRefreshWhenReady therefore stays true only for a deferred start. It is saved as
        // StartProgressWhenActionReady, so a recreated activity still runs the deferred start.
        startRefreshWhenReady = startWhenReady;
    }

    /**
     * Puts the bar and the current-time label back to the start; the bar is looked up first if
     * onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clearing the flag also cancels a start that was deferred until the menu exists.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startRefreshWhenReady = false;
    }

    /**
     * Redraws the whole player panel from the service. With this playlist playing, the bar gets
     * the track duration as its maximum and the current position, the labels and title are set,
     * and the progress loop starts if playing. Otherwise everything returns to the no_track state
     * and blinking stops. The seek bar is looked up anew on each call because onStop clears it.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no text is stored or the
                    // no_track placeholder shows, so text set by a broadcast stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    int duration = audioService.getDuration();
                    // A duration of -1, like a position of -1, shows 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Not prepared yet: the bar stays enabled at 0, and the Playing state
                    // broadcast calls this method again to fill it in.
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; the setProgress calls from the updater and
                        // broadcasts report fromUser false and are ignored here.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // The label follows the thumb during a drag even when another playlist
                            // is playing and no seek is sent.
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopTimeBlinking();
            // Rows are rebound so they show the stopped or foreign player state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist over with setCurrentPlaylist before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evnotro.nickyjamnewsongs.Audio275751.PlaylistManager.action.SAVE", null, this,
                Audio275751_PlaylistManager.class);
        intent.putExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.FILENAME", "Audio275751_playlist.json");
        Audio275751_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlinking() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Leaves the label visible after stopping, since the blinker may stop on its hidden phase;
     * does nothing until the label view is known.
     */
    void stopTimeBlinking() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators follow the saved preferences, not the playlist object.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item gets the track position as its item id and the action as its group id, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when an item exists at the position.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both the allow flag and a phone radio, the same radio check
            // setMediaAs makes.
            if (allowRingtone && hasPhoneFeature()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request code 50 comes from requestSettingsThenSet. If write access is now granted, the
     * stored ringtone request continues with the storage step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both stored values must still be set; a request already cleared, as after a
                // cancel, is not resumed.
                if (permissionRequestCode != -1 && permissionTrackPosition != -1) {
                    requestStorageThenSet(permissionRequestCode, permissionTrackPosition);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands the activity's playlist to the service, so this list plays
                    // even if the service held another one. The track index is the playlist's
                    // current one, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.evnotro.nickyjamnewsongs.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evnotro.nickyjamnewsongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // Routed through the service only when it plays this playlist; otherwise only
                    // the local current index moves and the rows redraw, without starting
                    // playback.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        // MANUAL is the advance mode used for a user's next press, as opposed to
                        // whatever the service uses at the end of a track.
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Toggles between the two orders based on the saved mode, with a toast naming
                    // the new state.
                    if (getSavedShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, reading the
                    // mode from preferences rather than from the playlist.
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Decodes a context menu choice: the item id is the track position and the group id is the
     * action. An id of -1 goes to the superclass. Groups 1 to 3 check write-settings access and
     * then the storage permission. Group 6 opens track info, and groups 11 to 19 act on the cache
     * or the player. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (allowRingtone) {
                            if (canWriteSettings()) {
                                // Write-settings access is already there, so the storage
                                // permission step follows directly.
                                requestStorageThenSet(1, itemId);
                                return true;
                            }
                            // Without write-settings access the settings step runs first and
                            // resumes the storage step from onActivityResult.
                            requestSettingsThenSet(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (allowNotificationSound) {
                            if (canWriteSettings()) {
                                requestStorageThenSet(2, itemId);
                                return true;
                            }
                            requestSettingsThenSet(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (allowAlarmSound) {
                            if (canWriteSettings()) {
                                requestStorageThenSet(3, itemId);
                                return true;
                            }
                            requestSettingsThenSet(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (allowShare) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = describeTrack(selected);
                                    // With no usable description the text falls back to naming the
                                    // app.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
                                            : text;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                            .show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    case 11:
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                // RequestCodes.next gives each PendingIntent its own request code.
                                // Extras are not part of PendingIntent matching, so a shared code
                                // could hand back an earlier intent for a different track.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = selected.title;
                                // The play request is wrapped in a PendingIntent and given to the
                                // cache service together with the download, to be fired with this
                                // track index and playlist id. PLAYLIST_LOAD_INTENT carries a load
                                // request for the saved playlist file alongside it.
                                Intent playIntent = new Intent("com.evnotro.nickyjamnewsongs.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio275751_PlaylistManager.getPackagePrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio275751_PlaylistManager.createLoadIntent(this,
                                        "Audio275751_playlist.json");
                                playIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    // Uses the bound cache service when there is one; otherwise
                                    // sends a DOWNLOAD intent with AUTOPLAY true and the same
                                    // PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(selected.uri, false, true, service);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.evnotro.nickyjamnewsongs.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.FROM_URI",
                                                selected.uri);
                                        downloadIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.AUTOPLAY_INTENT",
                                                service);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                // Reached only when PendingIntent.getService returned null; the
                                // choice still counts as handled.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                                return true;
                            }
                        }
                        break;
                    case 12:
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            // Queues the file for download without playback; live streams and
                            // items that are not downloadable are skipped.
                            if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(selected.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent(
                                        "com.evnotro.nickyjamnewsongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break;
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                audioCacheService.cancelDownload(selected.uri);
                                return true;
                            }
                        }
                        break;
                    case 14:
                    // Both groups simply play the chosen track.
                    case 15:
                        playTrack(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    case 16:
                        // Pause and stop act only on the track the service is currently on in this
                        // playlist; for any other row nothing happens.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            // For the current track the player is rewound with seekTo(0) as well
                            // as resetting stored progress. For other tracks only the cache
                            // service's progress for the track's uri is reset, which needs the
                            // cache service bound.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.startPosition = 0;
                                audioService.setResumePlayback(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getTrackUri(itemId), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(itemId), 0);
                                changed = true;
                            }
                            // Rows are redrawn so progress marks reflect the reset.
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    case 19:
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(selected.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.evnotro.nickyjamnewsongs.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.FROM_URI", selected.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    pendingTrackItem = selected;
                    showDialog(3);
                }
            }
            // Recognised groups return true even when their action could not run, so the menu
            // treats the choice as consumed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the player views and listeners, restores the track info state from the bundle, and
     * reads an AutoPlayTrack request from the launch intent. It then gets a playlist: built
     * directly from resource arrays, or for an expandable playlist loaded through the playlist
     * manager. While the manager is already busy, the receiver delivers the playlist instead.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Used by onStart and onStop to register and unregister the four receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio275751_activity_title);
        // Inflates the music controls into the stub's place. An inflated id of View.NO_ID
        // keeps the layout's own root id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip measuring the list view again when the adapter's
        // contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the id as unset.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // A dialog shown before recreation means the track info is being restored.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                // A lookup still running counts as restoring track info, which switches the
                // playlist load below from the 24-hour max age to 0.
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            // A refresh waiting for the menu before recreation resumes in onCreateOptionsMenu.
            startRefreshWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track index to start once both playlist and service are
            // present; -1 means none.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While Audio275751_PlaylistManager.isLoadingOrExpanding reports true, no load or build
        // starts here, and the playlist arrives through PlaylistManagerReceiver.
        if (!Audio275751_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275751_track_types,
                    R.array.Audio275751_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With track info showing or being restored, the max age is 0 instead of 86400000
                // ms, which is 24 hours.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Builds the playlist directly from the four track resource arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio275751/playlist_759887_679314_275751";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio275751_track_files,
                        R.array.Audio275751_track_titles,
                        R.array.Audio275751_track_descriptions,
                        R.array.Audio275751_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.order = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // audioService is still null here because binding starts in onStart, so any
                // autoplay waits for onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they come from the
            // bundle.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio275751_track_types,
                        R.array.Audio275751_track_files);
            }
            // An expansion already under way shows the refresh animation, deferred until the menu
            // exists.
            if (Audio275751_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the value of Context.WINDOW_SERVICE.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 derives the accent from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog, built around the audio_track_info view that
     * prepareTrackInfoDialog fills. Dialog 3 is the indeterminate progress dialog shown while
     * metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept in a field so prepareTrackInfoDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both ways of closing clear showingTrackInfo, so prepareTrackInfoDialog
                        // and onSaveInstanceState stop treating the dialog as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running lookup with interruption and removes the
                        // dialog; with no task running, the dialog just closes.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The refresh action exists only for expandable playlists. A refresh requested before the menu
     * existed starts here, now that refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startRefreshWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout slot.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops a lookup whose callback would otherwise post dialog work for a
        // destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items not handled here, including the two shuffle items, also go to the superclass, whose
     * answer decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position first so refreshPlaylistView can scroll back to it
                // once the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items apply only with a playlist; without one they fall through to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // With a prepared track, the text uses the service's now-playing text and appends
                // the uri for remote items. Otherwise it describes the playlist's current item.
                // With neither, the text names the app.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
                        : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // handled stays false, so the superclass still sees the item after the order is
                // applied.
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the list position and state even if the process is later killed.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        prepareTrackInfoDialog(id);
    }

    /**
     * Pushes the trackInfo fields into the views of dialog 2, as onPrepareDialog does when that
     * dialog is shown.
     */
    void updateTrackViews() {
        prepareTrackInfoDialog(2);
    }

    /**
     * For dialog 2, copies the trackInfo fields into the dialog views, showing each section's
     * heading, divider and text only when its field is non-empty. For dialog 3, starts the
     * metadata lookup that suits pendingTrackItem: a stream lookup for live streams, a tag reader
     * on an asset file descriptor for assets, or a tag reader on the uri otherwise. Each path ends
     * by showing dialog 2 or removing dialog 3.
     */
    private void prepareTrackInfoDialog(int id) {
        if (id == 2) {
            // Skipped before onCreateDialog has built the view, or once the dialog was closed.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll runs after the new text is laid out; ScrollView
                        // limits scrollTo to the content height it knows at the time.
                        if (scrollView != null) {
                            // Restore the scroll position saved with the instance state.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream gets a network lookup unless its uri equals lastBadHtml, in
                    // which case the dialog opens at once with empty stream info.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        // The lookup handler gets this activity and the item, so it can deliver
                        // the result for that item.
                        MetadataLoadTask shoutcastTask = new MetadataLoadTask(new Audio275751_TrackLookupHandler(this, item));
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                // Shared by the asset and uri tag readers: clears the pending fields, then on the
                // handler's thread replaces the progress dialog with dialog 2 filled from the
                // tags.
                InfoCallback listener = new InfoCallback() {
                    @Override
                    public void onResult(final TrackMetadata metadata) {
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    // A missing or empty tag title falls back to the item title;
                                    // null metadata leaves album, artist and year empty, which
                                    // hides those sections.
                                    trackInfoTitle = metadata != null && metadata.title != null
                                            && metadata.title.length() > 0 ? metadata.title : item.title;
                                    trackInfoAlbum = metadata != null ? metadata.album : "";
                                    trackInfoArtist = metadata != null ? metadata.artist : "";
                                    trackInfoYear = metadata != null ? metadata.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened as a file descriptor here, on the calling thread, and the
                // descriptor is passed to the task.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    pendingTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened still opens dialog 2, showing only title
                        // and description through fillTrackInfo with no stream data.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read by its uri.
                LocalMetadataTask remoteTask = new LocalMetadataTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item, as when a lookup already finished, so the progress dialog is
            // removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the saved modes; the repeat submenu
     * defaults to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request started by requestStorageThenSet, using the stored
     * track position. An empty grantResults array, which an interrupted request can give, counts
     * as denied. The stored request is cleared in every case, including codes handed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(permissionTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(permissionTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(permissionTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackPosition = -1;
    }

    /**
     * For an expandable playlist, checks the manager's status after the activity returns from the
     * background. EXPANDED re-expands from resources, and SAVED reloads the file with the 24-hour
     * max age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio275751_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears the flag
        // again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the refresh flags and the title, all read back in
     * onCreate. The scroll offset is saved only while the dialog shows; otherwise TrackInfoScrollY
     * is left out and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the four local receivers; onStop undoes
     * each of these. serviceBindRequested blocks a second bind while the first is still pending,
     * and a null receiver field means that receiver is not registered.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read again on every start, so a preference change takes effect on return.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 0, as the play button's
            // requests do.
            Intent intent = new Intent("com.evnotro.nickyjamnewsongs.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.evnotro.nickyjamnewsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The result is stored so onStop unbinds only after a bind the system accepted.
            cacheServiceBound = bindService(new Intent("com.evnotro.nickyjamnewsongs.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnotro.nickyjamnewsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.evnotro.nickyjamnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evnotro.nickyjamnewsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.evnotro.nickyjamnewsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.evnotro.nickyjamnewsongs.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnotro.nickyjamnewsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evnotro.nickyjamnewsongs.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evnotro.nickyjamnewsongs.Audio275751.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evnotro.nickyjamnewsongs.Audio275751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evnotro.nickyjamnewsongs.Audio275751.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evnotro.nickyjamnewsongs.Audio275751.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evnotro.nickyjamnewsongs.Audio275751.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.SAVED");
            filter.addAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.LOADED");
            filter.addAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.DELETED");
            filter.addAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Draws the player once now; onServiceConnected redraws it when the bind completes.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding it, cancels the cache
     * sync, unbinds and unregisters. titleView and seekBar are nulled so the next start looks them
     * up in the current layout.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio275751_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind that was requested but not yet connected is unbound as well, since bindService
        // already registered the connection.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        titleView = null;
        seekBar = null;
        // Receivers are unregistered by now, so a later EXPANDED broadcast is missed; onRestart
        // checks the manager's status instead.
        stopRefreshAnimation();
    }

    /**
     * Paints the controls bar with the toolbar swatch when there is one (-1 means none), then
     * recolours the controls from color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColors(color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evnotro.nickyjamnewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evnotro.nickyjamnewsongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist is adopted with the
     * saved modes and synced to the service. A missing saved playlist starts an expansion. An
     * expansion error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.evnotro.nickyjamnewsongs.Audio275751.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            // Starts true and turns false only when there is no service or the service holds a
            // different playlist; a service with no playlist leaves it true.
            boolean alreadyPlaying = true;
            if (loaded) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    alreadyPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistOrder playlistOrder = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio275751_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The new playlist takes the saved modes, not the ones stored with it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is written back at once.
                    savePlaylist();
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // A paused track of this playlist gets its blinking time label back.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlinking();
                    }
                }
                return;
            }
            if ("com.evnotro.nickyjamnewsongs.Audio275751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist is available, so one is built from the resources.
                expandPlaylist();
                return;
            }
            if ("com.evnotro.nickyjamnewsongs.Audio275751.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    alreadyPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistOrder playlistOrder = getSavedShuffleMode();
                Playlist expandedPlaylist = Audio275751_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR carries a STATUS extra to act on. valueOf needs a PlaylistStatus name,
            // and ERROR_EXPANDING is the one status that changes the UI here, by ending the
            // refresh animation.
            if (!"com.evnotro.nickyjamnewsongs.Audio275751.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evnotro.nickyjamnewsongs.Audio275751.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts in the player panel, but only while the service plays this
     * playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.evnotro.nickyjamnewsongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.STATE");
                intent.getIntExtra("com.evnotro.nickyjamnewsongs.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; Enum.valueOf throws for null or
                // unknown text.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // While a track prepares, the pause button shows and the position resets to
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The title is cleared on stop unless the no_track placeholder shows.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // updatePlayerUi refills the panel and restarts the once-a-second progress
                    // loop.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlinking();
                        break;
                    // A pause shows the play button and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.evnotro.nickyjamnewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Jumps the bar and label to the reported position, 0 when the extra is
                    // missing.
                    int audioPosition = intent.getIntExtra("com.evnotro.nickyjamnewsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(audioPosition);
                    setCurrentTimeText(TimeFormat.format(audioPosition));
                }
                return;
            }
            if ("com.evnotro.nickyjamnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track placeholder. Non-empty text is blanked
                // while the service is stopped and a real title shows, so a stopped player keeps
                // the empty title the Stopped state set.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
                return;
            }
            // An error message replaces the title; TRACK_CHANGED itself changes nothing here.
            if (!"com.evnotro.nickyjamnewsongs.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evnotro.nickyjamnewsongs.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads the host's playlist and
         * services from its background thread.
         */
        Audio275751 host;

        /**
         * Walks every track of the host's playlist and, for tracks the cache service knows, makes
         * the cached flag agree with the files on disk and the download setting. With the audio
         * service known, it also re-queues QUEUED items when auto downloads are on, marks tracks
         * no longer playing as STOPPED and writes the now-playing track's state. The loop stops
         * early when cancelled; the result reports whether any state changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = host.playlist;
            boolean changed = false;
            if (currentPlaylist != null && host.audioCacheService != null) {
                boolean downloadsEnabled = CacheSettings.canCacheAudio();
                boolean autoDownloadsEnabled = CacheSettings.isAutoDownloadEnabled();
                if (host.audioService != null) {
                    boolean isCurrentPlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
                    // For another playlist nothing counts as now playing, and AudioItem.empty() is
                    // the item matched against.
                    AudioItem nowPlayingItem = isCurrentPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = host.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String itemPath = item.uri;
                            boolean isNowPlaying = item.matches(nowPlayingItem);
                            if (host.audioCacheService.containsItem(itemPath)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(itemPath);
                                // A cached flag holds only while caching is allowed and the file
                                // exists; otherwise it is cleared.
                                if (cacheItem.cached) {
                                    if (!(downloadsEnabled && host.isCachedFileAvailable(cacheItem.fileName))) {
                                        host.audioCacheService.setFlag(itemPath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item without the flag gets it back if its file
                                    // is present, and is reset to NONE if not.
                                    if (downloadsEnabled && host.isCachedFileAvailable(cacheItem.fileName)) {
                                        host.audioCacheService.setFlag(itemPath, true);
                                    } else {
                                        host.audioCacheService.setStatus(itemPath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items are handed to the download queue again when auto
                                // downloads are on, skipping live streams and items that are not
                                // downloadable.
                                if (autoDownloadsEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        host.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isNowPlaying)) {
                                    // A PLAYING or STREAMING state left on a track that is not the
                                    // service's current item becomes STOPPED.
                                    host.audioCacheService.setStatus(itemPath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Example: the service is streaming the current item, so its state
                            // becomes STREAMING; playing a local or cached file gives PLAYING, and
                            // a pause gives PAUSED.
                            if (isCurrentPlaylist && isNowPlaying) {
                                CacheItem.CacheState newState;
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!host.audioService.isPaused()) {
                                        // Neither playing nor paused: the now-playing track's
                                        // state is left as it is.
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                host.audioCacheService.setStatus(itemPath, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached-flag checks run; play states stay
                    // as they are.
                    int trackCount = host.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String itemPath = item.uri;
                            if (host.audioCacheService.containsItem(itemPath)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(itemPath);
                                if (cacheItem.cached) {
                                    if (downloadsEnabled && host.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    host.audioCacheService.setFlag(itemPath, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (downloadsEnabled && host.isCachedFileAvailable(cacheItem.fileName)) {
                                        host.audioCacheService.setFlag(itemPath, true);
                                    } else {
                                        host.audioCacheService.setStatus(itemPath, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService cacheService = host.audioCacheService;
            }
            // Boxed, since the raw AsyncTask passes results as Object to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground; rows redraw only when something changed
         * and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
