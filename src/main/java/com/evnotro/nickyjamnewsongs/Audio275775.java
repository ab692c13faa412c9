/*
 * A track-list screen that shows a playlist in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks which items are downloaded, queued or
 * playing. onCreate either builds the playlist from resource arrays or asks the
 * Audio275775_PlaylistManager service to load or expand one, and the result comes back as a local
 * broadcast that PlaylistManagerReceiver turns into a new list, merged into the player service.
 * onStart binds both services and registers four receivers, and onStop saves, cancels the cache
 * sync, unbinds and unregisters, so each pairs with a step in onStart. Track info runs a metadata
 * task picked by the item's kind and returns through showTrackInfo, and the instance state carries
 * the dialog text across recreation. Setting a ringtone, notification or alarm sound goes through
 * the write-settings and storage permission steps, with pendingRequestCode and pendingTrackIndex
 * holding the request between those callbacks.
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
 * Implements both PlaylistAdapter listeners, so list rows report taps by position and build their
 * context menus here. Each context menu item uses its group id as the action code and its item id
 * as the row position, and onContextItemSelected reads both back.
 */
public class Audio275775 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;

    /**
     * ParentActivityHelper holds no fields, so one static instance can answer isParentReachable
     * for every instance of this screen.
     */
    private static AndromoActivity.ParentActivityHelper activityHelper = new AndromoActivity.ParentActivityHelper();

    /**
     * Set only by onToolbarSwatchReady when a real colour arrives; -1 leaves it untouched.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is compared
     * with R.string.no_track to decide whether service text may replace it, and it is saved under
     * STATUS_TEXT so the title survives recreation.
     */
    private String statusText;
    /**
     * Filled by playerConnection once the bind completes and cleared in onDestroy. It stays null
     * until then, so every use checks it or goes through isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from a successful bindService call in onStart until onStop unbinds or the connection
     * drops, so it also covers a bind that has not connected yet.
     */
    private boolean cacheBound;

    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created and started by cacheConnection once the cache service is connected, and cancelled in
     * onStop.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * Root of the inflated track info layout. onCreateDialog sets it, and updateTrackViews and
     * onSaveInstanceState read views from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. showTrackInfo resets it to 0,
     * onSaveInstanceState captures it from the live ScrollView, and updateTrackViews scrolls back
     * to it.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are each shown in one dialog section. Null or empty hides that
     * section in updateTrackViews. All of them are written to the instance state so a recreated
     * activity can redraw an open dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Context menu group 6 sets it before showing the progress
     * dialog, onPrepareDialog reads it to start the lookup, and showTrackInfo, a cancel or
     * onDestroy clears it. It is saved as a Parcelable so a recreated activity repeats the lookup.
     */
    AudioItem pendingAudioItem;
    /**
     * The running metadata lookup. Kept so that the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * URI compared by isNewStatusText and saved under PENDING_LAST_HTML. It is volatile, so a
     * write made on another thread is seen by reads on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable accepts this screen's track resources. The list then comes
     * from the playlist manager service rather than the resource arrays, is reloaded in onRestart
     * and is saved in onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration
     * change, and reset to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, found in onCreateOptionsMenu only when needRefreshAction is set. It
     * stays null before the menu exists, which is why startRefreshSpinner can defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made before the refresh item existed. onCreateOptionsMenu acts on it, and
     * it is saved under PENDING_START_PROGRESS.
     */
    private boolean startRefreshWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is shown or due to be shown. Its OK button and cancel clear
     * it. updateTrackViews fills views only while it is set, and onCreate uses it to force a fresh
     * playlist load.
     */
    boolean trackInfoShowing;
    /**
     * The list this screen shows. The manager's loaded playlist replaces it, and
     * onServiceConnected may swap in the service's own instance so that both sides share one
     * object.
     */
    private Playlist playlist;
    private AudioCacheListener cacheListener;

    /**
     * Player views are looked up lazily by the setters and cached here. onStop clears seekBar, and
     * playTrackAt and onStop clear trackTitleView, so those two are found again on the next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the label resource has not been looked up; onCreate fills it from AppInfo.
     * AppInfo.getAppName reads the package label instead for any id of 0 or less.
     */
    int appNameResId = -1;
    /**
     * The permission flow saves the ringtone request here: a request code from 1 to 3 and a track
     * position, with -1 meaning no request. Every exit path of the flow resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    //  A single toast which is reused for all messages.
    private Toast toast = null;

    //  These colors will be set based on the theme color.
    private int tintActive = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when they are off. applyThemeColors derives it
     * from the theme as a dimmed form of tintActive.
     */
    private int tintInactive = 0xdfffffff;

    /**
     * serviceBound is set once onServiceConnected runs. serviceBinding is set as soon as
     * bindService is called, so onStart does not bind twice and onStop unbinds a bind that has not
     * yet connected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for the context menu entries and the share action. Each is checked both when the
     * menu is built and again when an item is chosen.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    //  Controls the blink.
    private boolean timeBlinkVisible = false;
    /**
     * Created while the activity object is built on the main thread, so the Runnables posted by
     * showTrackInfo and onPrepareDialog run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; it stays -1 if no display was returned.
     */
    private int displayRotation = -1;

    //  Values which are passed to the activity.
    private int autoPlayTrackIndex = -1;

    //  This connection handles binding to the audio service.
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef, and get() may yield null, so
            // later steps still check audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            //  Update the time and indicators.
            refreshPlayerUi();

            //  If the player is paused, then the title should be flashing.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                timeBlinker.start();
            }

            if (playlist != null && audioService != null) {
                //  If the audio service has a matching playlist, then we should just use that playlist.
                //  Otherwise we should set the playlist in the service.

                Playlist servicePlaylist = audioService.getPlaylist();
                // The service holds no tracks, so this screen's playlist is installed and played
                // from the start rather than resumed.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play runs only here, once both a playlist and a service exist. A launch
                // index wins over the pending flag, and both are cleared so the track is not
                // started again.
                if (autoPlayTrackIndex >= 0) {
                    //  We were asked to start playback immediately.  We'll activate the indicated
                    //  track index.
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            //  In all cases, we should get the play mode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    //  Connection to the audio cache service.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef.get() is dereferenced at once in the next lines, so this path expects the
            // cache service to still be reachable.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Both cache file calls are made before the sync task starts, so the task reads the
            // cache only after the switch and the merge.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio275775_cache.dat");

            // The sync task needs the cache service, so it runs once the service is connected.
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Audio275775.this;
            cacheSyncTask.execute();
        }

        @Override public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind the cache service again.
            cacheBound = false;
            cacheListener = null;
        }
    };

    //  Blinks the current time while the player is paused.
    private BlinkTimer timeBlinker = new BlinkTimer(
            new Runnable() {
                // Each tick shows or hides the current time and then flips the flag. The flag
                // starts false, so the first tick after start() hides the time, the second shows
                // it, and so on.
                @Override public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        timeBlinkVisible = !timeBlinkVisible;
                    }
                }
            });

    //  Updates the seek bar and the current time once a second while playing.
    private Runnable progressRunnable = new Runnable() {
        // Refreshes position and time from the service, then posts itself again after 1000 ms only
        // while the service reports playing, so the updates stop by themselves after a pause or
        // stop.
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position is known, so the time label shows
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With a title and any of artist, album or year it gives
     * "T (A, L, Y)", skipping missing parts. For example, title "T" with only year "Y" gives "T
     * (Y)", and title "T" with none of them gives just "T". A remote item gets " " plus its URI
     * appended. An item without a title uses its URI alone.
     */
    private String describeTrack(AudioItem ai) {
        String description = "";

        if (ai != null) {
            String title = ai.title;
            if (title == null || title.length() <= 0) {
                String audioUri = ai.uri;
                if (audioUri != null && audioUri.length() > 0) {
                    description = ai.uri;
                }
            }
            else {
                //  See if we have any of the properties.
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                //  If we have none, then it is just the title.
                if (hasArtist || hasAlbum || hasYear) {
                    //  Begin with the title.
                    description = title;

                    //  "title"
                    description += " (";

                    //  "title (artist"
                    if (hasArtist) {
                        description += artist;

                        //  "title (artist, album"
                        if (hasAlbum) {
                            description += ", " + album;
                        }

                        //  "title (artist, album, year"
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }

                    //  "title (album"
                    else if (hasAlbum) {
                        description += album;
                        //  "title (album, year"
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }

                    //  title (year)
                    else if (hasYear) {
                        description += year;
                    }

                    //  Close the parenthesis.
                    description += ")";
                }
                else {
                    description = title;
                }

                //  Add the URI to the description.
                if (ai.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += ai.uri;
                }
            }
        }

        // The result is always passed through the R.string.listening_to format, even when the
        // description is empty.
        return getString(R.string.listening_to, description);
    }

    //  Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound.
    private void startRingtoneRequest(int requestCode, int trackIndex) {
        //  Save the request so we can retry once permission is granted, or so we can cancel if it is denied.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        //  Check for permission to access/modify the file.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A rationale is due, so the user confirms first. OK requests the permission, and
                // Cancel or dismissing the dialog drops the saved request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE :
                                        // Reads the pending code at click time, which is the code
                                        // saved at the top of this method.
                                        ActivityCompat.requestPermissions(Audio275775.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default :
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // With access already granted the sound type follows the code. Any other code matches
            // no case, but the pending fields are still cleared.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved json playlist when it is no older than
     * maxAgeMilliSecs; 0 forces a fresh load. The result arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.evnotro.nickyjamnewsongs.Audio275775.PlaylistManager.action.LOAD",
                null,
                this,
                Audio275775_PlaylistManager.class);
        intent.putExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.FILENAME",
                "Audio275775_playlist.json");
        intent.putExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);

        startService(intent);
    }

    /**
     * Fills the track info fields. Album, artist and year are always reset to empty here, so those
     * sections are hidden for a freshly fetched item.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";

        // A null info, or the exact ShoutcastInfo.empty() value that onPrepareDialog passes for an
        // unchanged status, gives a title-only dialog with no stream section.
        if (info == null || info == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else {
            String lineSep = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                // For example, item title "R" and song title "S" give "R", two line separators,
                // then "S", so the song appears as its own paragraph under the item title.
                trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // Five lines in the platform's separator: online status (any non-zero serverStatus
            // counts as online), current and unique listeners, peak, maximum, and bitrate.
            trackInfoShoutcast =
                    getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate, info.bitrate);
        }

        // The description always comes from the playlist item, whichever source filled the other
        // fields.
        trackInfoDescription = item.description;
    }

    /**
     * The stream lookup calls this when it finishes. Posting to the handler puts the dialog work
     * on the main thread. The task and pending item are cleared first, so a later progress-dialog
     * cancel or onSaveInstanceState no longer sees the finished request.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // are never open together.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(item, info);

                    //  Scroll to the top.
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewStatusText(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only re-tints the button and keeps its current image. SEQUENTIAL also resets the
     * image to the shuffle icon, then applies the inactive tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(com.evnotro.nickyjamnewsongs.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE :
                    shuffleIndicator.setColorFilter(tintActive, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL :
                default :
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintInactive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the order to this screen's list and to the service's list, redraws the icon, stores
     * the mode name under PLAYLIST_MODE_KEY and shows the toast when there is text. The
     * option-menu callers pass null, so no toast appears.
     */
    private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String toastText) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.order = shuffleMode;
            if (playlist.order == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.order = shuffleMode;
            // The service's list is only reshuffled when hasSameItems reports it differs from this
            // screen's list, so a matching list, possibly the same object adopted in
            // onServiceConnected, is not shuffled a second time.
            if (servicePlaylist.order == Playlist.PlaylistOrder.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameItems(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        //  Need to update the display.
        updateShuffleIcon(shuffleMode);

        //  Update the preferences.
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor;
            editor = preferences.edit();
            if (editor != null) {
                // The enum name is stored so that getShuffleMode can parse it back with valueOf;
                // commit writes it before returning.
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        //  Show feedback to the user.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK gets its own image. ALL_TRACKS and OFF share the plain repeat image and differ
     * only in the active or inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(tintActive, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(tintActive, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF :
                default :
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintInactive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the repeat mode is handed to the service directly as well as set on the
     * list. The mode name is stored under REPEAT_MODE_KEY for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        //  Need to update the display.
        updateRepeatIcon(repeatMode);

        //  Update the preferences.
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor;
            editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        //  Show feedback to the user.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing with back or outside the dialog reaches only cancelListener.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Playing state coming from a service that holds
     * another playlist counts as not playing, so this screen then offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        //  The play/pause buttons should always reflect the state of the player.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, a file name is given and the file at the
     * service's cache path exists on disk.
     */
    private boolean isCachedFile(String filename) {
        boolean match = (audioCacheService != null && filename != null && filename.length() > 0);
        if (match) {
            File targetFile = new File(audioCacheService.getCachePath(filename));
            match = targetFile.exists();
        }
        return match;
    }

    //  Return true if the URI differs from the last status page.
    private boolean isNewStatusText(String uri) {
        // A null URI is never new. Any other URI is new unless it equals lastBadHtml.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Saves the request, then explains and opens the system's modify-settings screen for this
     * package. Its return arrives in onActivityResult as request code 50, which resumes the
     * request from the saved fields. Declining or cancelling drops the request.
     */
    private void startWriteSettingsRequest(int requestCode, int trackIndex) {
        //  Save the request so we can retry once permission is granted, or so we can cancel if it is denied.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE :
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.evnotro.nickyjamnewsongs"));

                            //  Launch the permission manager, and wait for it to complete.
                            startActivityForResult(intent, 50);
                            break;

                        default :
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * The runtime write-settings check exists only from Android M onward, so older releases answer
     * true here.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                hasPermission = false;
            }
        }
        return hasPermission;
    }

    /**
     * A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE makes
     * this false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    //  Hands the loaded playlist to the service, keeping the current track where possible.
    private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // The static comparison setup runs before the contentEquals and isSameAs checks
                // below.
                Playlist.prepareComparison();

                // Callers have already assigned the loaded list to playlist, so this compares the
                // service's list with the loaded one itself.
                if (!serviceList.contentEquals(playlist)) {
                    //  The loaded playlist is not the one the service is using; leave the service alone.
                    if (!serviceList.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    int currentIndex = serviceList.getCurrentIndex();

                    // The service list's own index is used unless it is -1 or points at an item
                    // other than the one the service reports as current. For example, if the
                    // service plays item X that sits at index 5 of the loaded list, indexOf gives
                    // 5. indexOfUri is the fallback when the item itself does not match.
                    if (currentIndex == -1 || !AudioItem.areEqual(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        //  Locate the item the service is playing in the loaded playlist.
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // A -1 or out-of-range index is skipped, so the loaded list keeps its own
                    // current index.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                //  Copy the playback state from the service.
                loadedPlaylist.playbackState = audioService.getState();
            }

            // Reached whenever the early return above did not fire, including when the service had
            // no list at all.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A primaryColor of -1 means derive it: the active tint becomes the contrast colour of the
     * toolbar theme's primary colour. If no toolbar theme resolves, the previous tint remains,
     * 0xdfffffff at first. The inactive tint starts equal to the active one and is replaced by the
     * dimmed form when a theme exists.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            //  Try to get the theme, and use the theme color defined in the resources.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintActive = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
            }
        }
        else {
            tintActive = primaryColor;
        }

        tintInactive = tintActive;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintInactive = ThemeUtils.getDimColor(ThemeUtils.getPrimaryColor(this, toolbarTheme), tintActive);
        }

        //  Now apply the colors.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(tintActive, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintActive, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(tintActive);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(tintActive);
        }

        ImageView prevTrackButton = (ImageView) findViewById(R.id.prev);
        if (prevTrackButton != null) {
            prevTrackButton.setColorFilter(tintActive, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextTrackButton = (ImageView) findViewById(R.id.next);
        if (nextTrackButton != null) {
            nextTrackButton.setColorFilter(tintActive, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(tintInactive, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(tintInactive, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(tintActive);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid item, not a live
     * stream, and telephony for the ringtone type. The first failure shows its own toast. Only an
     * item that passes every check is handed to SetRingtoneService, together with the playlist
     * folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int index, int type) {
        boolean fileStore = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (fileStore) {
            if (playlist != null) {
                AudioItem ai = null;
                if (playlist.isValidIndex(index)) {
                    ai = playlist.getItem(index);
                }

                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        //  It isn't possible to use a live stream as the ringtone.
                        Toast
                            .makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                            .show();
                    }
                    else {
                        //  A ringtone can only be set on a device with telephony.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            //  We can call the Service to save the item for us.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.evnotro.nickyjamnewsongs.SetRingtoneService.AUDIO_ITEM", ai);
                            intent.putExtra("com.evnotro.nickyjamnewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.evnotro.nickyjamnewsongs.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast
                                .makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                }
                else {
                    Toast
                        .makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            }
            else {
                Toast
                    .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        }
        else {
            Toast
                .makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Finds the view on first use and caches it; nothing is shown if the layout lacks it.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Moves the list's cursor first, so the list handed to the service already points at the
     * chosen track. The adapter's item only confirms that the position holds a track. The PLAY
     * intent carries the index, and it is started with startService so playback does not depend on
     * this screen's bind.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem ai = null;

        if (adapter != null) {
            ai = adapter.getItem(index);
        }

        if (ai != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evnotro.nickyjamnewsongs.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // If the player is not bound yet, it is bound now and onServiceConnected redraws the
            // UI; otherwise the UI is redrawn straight away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                //  Update the time and indicators.
                refreshPlayerUi();
            }
        }
    }

    /**
     * Finds and caches the view on first use. The blinker and stopBlinking also use this cached
     * field.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Gives "audio_event": the literal "Audio" lowercased with "_event" appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int descriptionResId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                descriptionResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                descriptionResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                descriptionResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(descriptionResId);
    }

    /**
     * statusText is recorded before the view lookup, so the saved title stays right even while the
     * title view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override public final void onItemClick(int position) {
        //  Negative positions are only used for the header and footer.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's context menu only for a valid position. Track info goes in group 6, then
     * groups 1 to 4 for ringtone, notification, alarm and share. Each item's id is the row
     * position, which onContextItemSelected reads back. The ringtone entry also needs telephony.
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(com.evnotro.nickyjamnewsongs.R.string.Audio275775_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Candidate Up targets come from a string array resource, and ParentActivityHelper uses the
     * first name that loads as an Activity class.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.evnotro.nickyjamnewsongs.R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the shared static helper instead of creating one per call as the base does.
     */
    @Override protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen started by startWriteSettingsRequest. resultCode is not
     * consulted; canWriteSettings is asked again. If access is granted and a request is saved, the
     * request continues to the storage permission step; otherwise it is dropped.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        startRingtoneRequest(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player buttons by view id. Play always goes to the service. Previous and next
     * go to the service only when it holds this playlist; otherwise they move this list's own
     * cursor and redraw the rows, and without a playlist they show an error toast.
     */
    @Override public void onClick(View view) {
        if (view != null) {
            int vId = view.getId();

            if (vId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent;
                    intent = new Intent(audioService.getPlayAction(),
                                        null,
                                        this,
                                        audioService.getClass());

                    //  Pass the track to start.
                    int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.evnotro.nickyjamnewsongs.extra.TRACK_INDEX", startIndex);

                    // The player type extra is always 0 here; the playerType field read in onStart
                    // is not used for it.
                    intent.putExtra("com.evnotro.nickyjamnewsongs.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (vId == R.id.pause) {
                //  Send pause to the player.
                if (audioService != null) {
                    Intent intent;
                    intent = new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                    startService(intent);
                }

            }
            else if (vId == R.id.stop) {
                //  Send stop to the player.
                if (audioService != null) {
                    Intent intent;
                    intent = new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());

                    startService(intent);
                }
            }
            else if (vId == R.id.prev) {
                //  Track back.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent;
                    intent = new Intent(audioService.getPreviousAction(),
                                        null,
                                        this,
                                        audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    //  Update the adapter.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast
                            .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if (vId == R.id.next) {
                //  Track forward.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent;
                    intent = new Intent(audioService.getNextAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    //  Update the adapter.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast
                            .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if (vId == com.evnotro.nickyjamnewsongs.R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE from the saved preference, not from the
                // list, and confirms with a toast.
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    //  Turn on.
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    //  Turn off.
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (vId == R.id.indicator_repeat) {
                //  Off -> Current
                //  Current -> All
                //  All -> Off
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id is the action code. Handled groups return
     * true, and any unknown group goes to the superclass.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        // An id of -1 carries no row position, so the item is left to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1 :
                // The option flag is checked again here. Without write-settings access the flow
                // goes to the settings screen first; with it, straight to the storage permission
                // step.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(1, index);
                    }
                    else {
                        startWriteSettingsRequest(1, index);
                    }
                }
                break;

            case 2 :
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(2, index);
                    }
                    else {
                        startWriteSettingsRequest(2, index);
                    }
                }
                break;

            case 3: {
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(3, index);
                    }
                    else {
                        startWriteSettingsRequest(3, index);
                    }
                }
                break;
            }

            case 4:
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);

                        if (ai != null) {
                            String shareText = describeTrack(ai);
                            // Falls back to "listening to" plus the application name when the
                            // description gives no text.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");

                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast
                                    .makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else {
                        Toast
                                .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            //  Track info.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);

                    if (trackItem != null) {
                        trackItem.type.isLiveStream();

                        // The item is stored before showDialog, because onPrepareDialog reads
                        // pendingAudioItem to choose and start the lookup.
                        pendingAudioItem = trackItem;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            //  Download and play.
            case 11 :
            { //  Get the audio item.
                AudioItem ai;
                if (playlist != null) {
                    ai = playlist.getItem(index);
                }
                else {
                    ai = null;
                }

                // Only downloadable, non-live items can be downloaded and then played.
                if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from RequestCodes, because
                    // PendingIntents that differ only in their extras would otherwise resolve to
                    // the same one and carry the wrong track.
                    int pendingId = RequestCodes.next();

                    String title = ai.title;

                    PendingIntent autoplayIntent;

                    // This PLAY intent goes to the cache service, which fires it once the download
                    // completes. It carries everything needed to restart the same track without
                    // this activity: track index, player type, playlist id, manager prefix,
                    // optional title, and an intent that reloads the playlist file.
                    Intent playIntent = new Intent("com.evnotro.nickyjamnewsongs.audio.action.PLAY", null,
                            this, AudioService.class);

                    playIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.TRACK_INDEX", index);

                    //  Pass the player type.
                    playIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio275775_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.TITLE", title);
                    }

                    // The nested load intent lets the player reload the saved json playlist if
                    // this activity and its list are gone when the download finishes.
                    Intent loadIntent = Audio275775_PlaylistManager.createLoadIntent(this, "Audio275775_playlist.json");

                    PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                    playIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.PLAYLIST_LOAD_INTENT", loadPending);

                    autoplayIntent = PendingIntent.getService(this, pendingId, playIntent, 0);

                    if (autoplayIntent != null) {
                        //  Start downloading the item, now.
                        if (audioCacheService != null) {
                            audioCacheService.download(ai.uri, false, true, autoplayIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.evnotro.nickyjamnewsongs.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.FROM_URI", ai.uri);
                            downloadIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                             .show();
                    }
                }
            }
            break;

            //  Queue download menu.
            case 12 :
            { //  Get the audio item.
                AudioItem ai;
                if (playlist != null) {
                    ai = playlist.getItem(index);
                }
                else {
                    ai = null;
                }

                // Queueing uses the same download rules but carries no autoplay intent; AUTOPLAY
                // is false on the fallback path.
                if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                    //  Queue this track for downloading.
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(ai.uri);
                    }
                    else {
                        Intent downloadIntent = new Intent("com.evnotro.nickyjamnewsongs.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.FROM_URI", ai.uri);
                        downloadIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;

            //  Cancel download menu.
            case 13 :
            { //  Get the audio item.
                // Cancelling needs the bound cache service; unlike download and delete there is no
                // intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem ai = playlist.getItem(index);

                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }
            }
            break;

            // Groups 14 and 15 both start the chosen row, the same as tapping it.
            case 14 :
            case 15 :
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            //  Pause the selected track, when it is playing.
            case 16 :
            {
                // Pausing applies only when the service holds this playlist and the row is its
                // current track; any other row is ignored.
                boolean pausePlayer = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        pausePlayer = true;
                    }
                }

                if (pausePlayer) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;

            //  Stop the selected track, when it is playing.
            case 17 :
            {
                // Stopping applies only when the service holds this playlist and the row is its
                // current track.
                boolean stopPlayer = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        stopPlayer = true;
                    }
                }

                if (stopPlayer) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;

            //  Reset the track position to the start.
            case 18 : {
                // For the current track of the playing list the player also seeks to 0. For any
                // other row only the cached progress is zeroed. Rows are redrawn only if something
                // was reset.
                boolean reload = false;

                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                        }
                        reload = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                        reload = true;
                    }

                    //  Refresh the adapter to show the zero progress.
                    if (reload) {
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            //  Delete the cached file.
            case 19 :
            { //  Get the audio item.
                // A bound cache service deletes the file directly; otherwise a DELETE intent for
                // the item's URI is started.
                AudioItem ai;
                if (playlist != null) {
                    ai = playlist.getItem(index);
                }
                else {
                    ai = null;
                }

                if (ai != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(ai.uri);
                    }
                    else {
                        Intent deleteIntent = new Intent("com.evnotro.nickyjamnewsongs.AudioCache.action.DELETE", null,
                                                 getApplicationContext(),
                                                 AudioCacheService.class);
                        deleteIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.FROM_URI", ai.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;

            default :
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The base onCreate has already set the content view and toolbar and called
     * onToolbarSwatchReady. This method then sets the title, inflates the controls stub, wires the
     * buttons and list, restores saved state, reads the launch intent, picks a playlist source,
     * loads the ad, records the rotation and applies the theme tints.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.evnotro.nickyjamnewsongs.R.string.Audio275775_activity_title);

        //  Set up the player buttons.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);

            // NO_ID keeps the ids declared in the music_controls layout on the inflated views, so
            // the findViewById calls below can find the buttons.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields, since updatePlayPauseButtons toggles them. The other
        // buttons only need their click listener.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev); {
            if (prevButton != null) {
                prevButton.setOnClickListener(this);
            }
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next); {
            if (nextButton != null) {
                nextButton.setOnClickListener(this);
            }
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle); {
            if (shuffleButton != null) {
                shuffleButton.setOnClickListener(this);
            }
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat); {
            if (repeatButton != null) {
                repeatButton.setOnClickListener(this);
            }
        }

        //  Set up the list of items.
        recyclerView = (RecyclerView) findViewById(com.evnotro.nickyjamnewsongs.R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; a value restored or already set is kept.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        //  True when track info was being shown or fetched.
        boolean trackInfoPending;

        // Restores the dialog and title state. A saved pending item also marks track info as
        // pending, so the playlist below is reloaded without an age limit.
        if (savedInstanceState != null) {
            //  Restore any state...
            trackInfoPending = savedInstanceState.getBoolean(PENDING_TRACK_INFO);
            trackInfoShowing = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(PENDING_LAST_HTML);

            pendingAudioItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_ITEM);
            if (pendingAudioItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCR);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            //  Set up the title.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the refresh flags so a spinner started before recreation restarts once the
            // menu exists.
            startRefreshWhenReady = savedInstanceState.getBoolean(PENDING_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(PENDING_CAN_EXPAND_PLAYLIST);
            playlistExpandable = savedInstanceState.getBoolean(PENDING_EXPAND_PLAYLIST);
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The launch intent can ask for a track to start; onServiceConnected or refreshList
            // acts on it.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded through the manager and a
        // fixed one is built from the resource arrays at once. When the manager is busy, its
        // result arrives by broadcast instead.
        if (!Audio275775_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275775_track_types, R.array.Audio275775_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                //  Reload immediately when track info is being restored; otherwise accept a day-old playlist.
                loadPlaylist(!trackInfoShowing && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                //  Use the built-in playlist to show the tracks.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string that expandPlaylist gives its seed playlist.
                builder.id = "Audio275775/playlist_759887_679314_275775";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio275775_track_files,
                        R.array.Audio275775_track_titles,
                        R.array.Audio275775_track_descriptions,
                        R.array.Audio275775_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.order = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();

                //  We'll update the UI with the built playlist.
                refreshList();
            }
        }
        else {
            // After recreation the restored flags are kept; only a fresh start computes them
            // again.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio275775_track_types, R.array.Audio275775_track_files);
            }

            //  If we are expanding the playlist, show the progress...
            if (Audio275775_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // While this screen is in front, the volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.evnotro.nickyjamnewsongs.R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The base onCreate already reached applyThemeColors through onToolbarSwatchReady before
        // the controls stub was inflated. This second pass is the one that finds and tints the
        // player buttons.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: each is built here once and reused by later showDialog calls until
     * removeDialog drops it, and onPrepareDialog runs before every showing. Closing the info
     * dialog with OK or cancel clears trackInfoShowing. Cancelling the progress dialog cancels the
     * lookup and removes the dialog, so the next request builds a fresh one.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.evnotro.nickyjamnewsongs.R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        });
                dialog = builder.create();
            }
            break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share action is pinned to the toolbar with its icon, or removed when showShareAction is
     * off. The refresh item is kept only when needRefreshAction is set. A spinner deferred by
     * startRefreshSpinner starts here, now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startRefreshWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands over to the base overload, which adds nothing and returns true, so the menu is
        // shown.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads into the same layout that onCreate used.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.evnotro.nickyjamnewsongs.R.id.contentAdLayout));
    }

    @Override protected void onDestroy() {
        // Cancelling the lookup and dropping the pending item mean that a late metadata result is
        // not applied to this destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the menu items by id and passes anything left unhandled to the base, which acts only
     * on the Up arrow. The shuffle cases leave handled false, so they also reach the base, which
     * does not act on them.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // Repeat choices apply only once a playlist exists; without one the item falls
                // through to the base.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            // Always shows the no-current-track toast; it does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;

            case R.id.stop :
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The share text is taken from the first source that gives it: the prepared service's
            // now-playing text, unless that is "No track", followed by the URI of a remote current
            // item; then the list's current track through describeTrack; then "listening to" plus
            // the application name.
            case R.id.share :
            {   String shareText = "";

                //  Get the text to be shared from the service or playlist.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    //  Never share the "No track" status text.
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += ai.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
            }

            handled = true;
            break;

            // Saves the list position and playback state before the expansion replaces the
            // playlist.
            case R.id.refresh:
            {
                //  Save the list position and playback state.
                savePlaybackState();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }

            handled = true;
            break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override protected void onPause() {
        super.onPause();

        //  Save player and list state to shared preferences.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Pushes the trackInfo fields into the track info dialog's views. Each section's heading,
     * divider and text are shown together when the text is non-empty and hidden together
     * otherwise.
     */
    void updateTrackViews() {
        if (trackInfoShowing && trackInfoView != null) {
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty or missing title shows R.string.track_has_no_title instead of a blank
                // line.
                titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    //  Restore the saved scroll position.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Before each showing, the info dialog's views are refilled. For the progress dialog a lookup
     * starts, chosen by item kind: a live stream whose URI is new gets MetadataLoadTask, a live
     * stream whose URI is not new shows empty stream info at once, an asset gets AssetMetadataTask
     * on its file descriptor, and anything else gets LocalMetadataTask on its URI. Each task is
     * stored so a cancel can stop it.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            updateTrackViews();
        }

        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem requestingItem = pendingAudioItem;
            if (requestingItem != null) {
                if (requestingItem.type.isLiveStream()) {
                    if (isNewStatusText(requestingItem.uri)) {
                        pendingAudioItem = requestingItem;
                        // The handler and callback receive this activity and the item, and report
                        // back through showTrackInfo.
                        MetadataLoadTask.TrackLookupListener listener = new Audio275775_TrackLookupHandler(this, requestingItem);

                        MetadataLoadTask shoutcastTask = new MetadataLoadTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{ requestingItem.uri });
                        return;
                    }

                    showTrackInfo(requestingItem, ShoutcastInfo.empty());
                    return;
                }

                pendingAudioItem = requestingItem;

                InfoCallback listener = new Audio275775_InfoLoadedCallback(this, requestingItem);

                if (requestingItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetTask;

                    try {
                        String filename = requestingItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened relative to the playlist folder. For example, folder
                        // "music" and URI "a.mp3" give "music/a.mp3"; a null or empty folder gives
                        // "a.mp3".
                        String file = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;

                        // AssetMetadataTask closes the descriptor after reading it.
                        assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(file) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    fillTrackInfo(requestingItem, null);

                                    //  Scroll to the top.
                                    trackInfoScrollY = 0;

                                    trackInfoShowing = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                //  Load the file metadata.
                LocalMetadataTask localTask = new LocalMetadataTask(listener);
                trackInfoTask = localTask;
                localTask.execute(new String[]{ requestingItem.uri });
                return;
            }

            // Without a pending item the progress dialog has nothing to wait for. Its removal is
            // posted, so it runs after this callback returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown, so the ticks follow changes made with the player buttons.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem moreMenu = menu.findItem(R.id.shuffle_mode);
        if (moreMenu != null) {
            SubMenu subMenu = moreMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                MenuItem selectedShuffleMenu = subMenu.findItem(
                        shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedShuffleMenu != null) {
                    selectedShuffleMenu.setChecked(true);
                }
            }
        }

        moreMenu = menu.findItem(R.id.repeat_mode);
        if (moreMenu != null) {
            SubMenu subMenu = moreMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem selectedRepeatMenu;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;
                // OFF, and any other mode, keep the default repeat_mode_off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                selectedRepeatMenu = subMenu.findItem(itemId);
                if (selectedRepeatMenu != null) {
                    selectedRepeatMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from startRingtoneRequest and set the matching sound for the saved track
     * when access was granted. Others go to the superclass. The saved request is cleared after
     * every result, including a denial.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed. An EXPANDED status expands again; a SAVED
        // status reloads the json file when it is more than 24 × 60 × 60 × 1000 = 86 400 000 ms
        // old. Other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus loadResult = Audio275775_PlaylistManager.readStatus(this);
            if (loadResult == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            //  Reload the saved playlist when it is older than a day.
            if (loadResult == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity is being recreated for a configuration change; onPause resets it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending lookup item, the last status URI, the dialog flag and text, the refresh
     * flags and the title. The scroll offset is read from the live view only while the dialog
     * shows; otherwise it is left out and restored as 0.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingAudioItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_ITEM, pendingAudioItem);
        }
        savedInstanceState.putString(PENDING_LAST_HTML, lastBadHtml);

        savedInstanceState.putBoolean(PENDING_TRACK_INFO, trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCR, trackInfoDescription);

        savedInstanceState.putBoolean(PENDING_START_PROGRESS, startRefreshWhenReady);
        savedInstanceState.putBoolean(PENDING_CAN_EXPAND_PLAYLIST, needRefreshAction);
        savedInstanceState.putBoolean(PENDING_EXPAND_PLAYLIST, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override protected void onStart() {
        super.onStart();

        // Read on every start, so a changed preference applies after the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START action binds the player without asking it to play. The serviceBinding flag set
        // first stops a second bind before the connection arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.evnotro.nickyjamnewsongs.audio.action.START", null, this, AudioService.class);

            //  Pass the player type.
            intent.putExtra("com.evnotro.nickyjamnewsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound holds while the bind is pending or established; onStop unbinds.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.evnotro.nickyjamnewsongs.AudioCache.action.START", null, this, AudioCacheService.class);
            // bindService returns false when the bind fails, which leaves cacheBound false so the
            // next onStart tries again.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        //  Listen for changes in the player and reflect them on this page.
        if (audioReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.evnotro.nickyjamnewsongs.broadcast.STATE_CHANGED");
            iFilter.addAction("com.evnotro.nickyjamnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.evnotro.nickyjamnewsongs.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.evnotro.nickyjamnewsongs.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.evnotro.nickyjamnewsongs.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.evnotro.nickyjamnewsongs.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.evnotro.nickyjamnewsongs.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.evnotro.nickyjamnewsongs.Audio275775.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.evnotro.nickyjamnewsongs.Audio275775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.evnotro.nickyjamnewsongs.Audio275775.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.evnotro.nickyjamnewsongs.Audio275775.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.evnotro.nickyjamnewsongs.Audio275775.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.STATUS_CHANGE");
            iFilter.addAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.SAVED");
            iFilter.addAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.LOADED");
            iFilter.addAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.CANCELLED");
            iFilter.addAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.DOWNLOADING");
            iFilter.addAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.DOWNLOADED");
            iFilter.addAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            iFilter.addAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.DELETED");
            iFilter.addAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, iFilter);
        }

        //  Fill the track status information.
        refreshPlayerUi();
    }

    @Override protected void onStop() {
        super.onStop();

        // The playlist is written only when the manager is not already saving or expanding, so
        // this save does not run alongside the manager's own.
        if (playlistExpandable && !Audio275775_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is included, so a bind that has not connected yet is also undone.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Cleared so that onStart's refreshPlayerUi and the setters find the views again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears any deferred start, so a stopped screen shows no
        // spinner.
        stopRefreshAnimation();
    }

    /**
     * The base calls this with -1, -1 at the end of its onCreate, before this class inflates the
     * controls. A real primary colour also paints the controls' background. The second argument
     * becomes the active tint, and -1 derives it from the theme.
     */
    @Override protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout playerBackground = (LinearLayout) findViewById(R.id.music_controls);
            if (playerBackground != null) {
                playerBackground.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryDarkColor);
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * The base onCreate calls this hook before looking up the toolbar, so audio_main must contain
     * R.id.toolbar.
     */
    @Override protected void setContentView() {
        setContentView(com.evnotro.nickyjamnewsongs.R.layout.audio_main);
    }

    //  The SetRingtoneService will send this.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evnotro.nickyjamnewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                //  Nothing to do.
            }
            else if ("com.evnotro.nickyjamnewsongs.SetRingtoneService.ERROR".equals(action)) {
                //  Nothing to do.
            }
        }
    }

    /**
     * Applies the manager service's results to this screen. LOADED and EXPANDED replace the list
     * with the manager's playlist, keep the saved modes, merge it into the player service and
     * refresh the UI. NOT_LOADED falls back to expanding. Only an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evnotro.nickyjamnewsongs.Audio275775.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //  Inspect the playlist saved in the player service.
                boolean samePodcast = true;
                // Worked out before the list is replaced. It is false when no service is bound or
                // when the service holds a list that isSameAs rejects against the old list. It
                // stays true when the service has no list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    samePodcast = false;
                }

                //  Remember some values from the existing playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();

                //  Get the loaded playlist from the manager.
                Playlist loadedPlaylist = Audio275775_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;

                    mergeLoadedPlaylist(playlist);

                    //  Load the adapter with the loaded items.
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    //  Copy the new playlist to file, immediately.
                    savePlaylist();

                    // A true samePodcast implies a bound service, so audioService is set here.
                    if (samePodcast) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        timeBlinker.start();
                    }
                }
            }
            else if ("com.evnotro.nickyjamnewsongs.Audio275775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list was found, so the remote playlist is expanded and saved
                // instead.
                expandPlaylist();
            }
            else if ("com.evnotro.nickyjamnewsongs.Audio275775.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                //  Inspect the playlist saved in the player service.
                boolean samePodcast = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    samePodcast = false;
                }

                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.PlaylistOrder playlistShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio275775_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.order = playlistShuffleMode;

                    mergeLoadedPlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // No save here: expandPlaylist set SAVE_AFTER_EXPANDING, so the manager writes
                    // the file itself.
                    if (samePodcast) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                //  Update the button and list view.
                stopRefreshAnimation();
            }
            else if ("com.evnotro.nickyjamnewsongs.Audio275775.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //  Nothing to do.
            }
            else if ("com.evnotro.nickyjamnewsongs.Audio275775.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.STATUS");

                //  Check the status error state.
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the player area from the player's broadcasts. Every broadcast is ignored unless the
     * service holds this screen's playlist. State changes update the buttons, blink, seek bar and
     * title, then redraw the rows. Position changes move the seek bar, text changes set the title,
     * and error messages replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.evnotro.nickyjamnewsongs.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.STATE");
                intent.getIntExtra("com.evnotro.nickyjamnewsongs.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // While a track prepares, the title takes the service's now-playing text and
                    // the position starts from 0.
                    case Preparing :
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped :
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop the title is blanked, unless it already reads "No track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing :
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused :
                        updatePlayPauseButtons(false);
                        timeBlinker.start();
                        break;

                    default:
                        break;
                }

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evnotro.nickyjamnewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evnotro.nickyjamnewsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.evnotro.nickyjamnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "No track". Other text is blanked while the player is
                // stopped, unless the title already reads "No track".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    //  Text other than "No track" can be set, but not when we're stopped.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.evnotro.nickyjamnewsongs.broadcast.TRACK_CHANGED".equals(action)) {
                //  Nothing to do.
            }
            else if ("com.evnotro.nickyjamnewsongs.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    //  Brings the cache state of each playlist item in line with the files and the player.
    final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio275775 activity;

        @Override protected Boolean doInBackground(Void... params) {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.canCacheAudio();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the current item is
                    // AudioItem.empty(), and each row's sameUri is computed against that.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    //  Now check each item.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String uri = ai.uri;
                            boolean sameUri = ai.matches(currentItem);

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    //  The cached file may have been lost.
                                    boolean isFileCached = cacheEnabled && activity.isCachedFile(cacheItem.fileName);

                                    // A cached entry whose file is gone, or whose cache is
                                    // disabled, loses its flag.
                                    if (!isFileCached) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry becomes flagged as cached when its file
                                    // is present, or is reset to NONE when it is not; both count
                                    // as a change.
                                    boolean isFileCached = cacheEnabled && activity.isCachedFile(cacheItem.fileName);

                                    if (isFileCached) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, a QUEUED entry is queued again, so a
                                // queue lost by the service resumes.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(ai.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !sameUri)) {
                                    //  Stop any items which are no longer being played.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and unchanged in any other
                            // state.
                            if (isSamePlaylist && sameUri) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                result = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the cached flag and the downloaded state are
                    // reconciled; play states are left as they are.
                    int count = activity.playlist.size();

                    //  Now check each item.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String uri = ai.uri;

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean isFileCached = cacheEnabled && activity.isCachedFile(cacheItem.fileName);
                                    if (isFileCached) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean isFileCached = cacheEnabled && activity.isCachedFile(cacheItem.fileName);
                                    if (isFileCached) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(result);
        }

        @Override protected void onCancelled() {
        }

        @Override protected void onPostExecute(Boolean result) {
            // A cancelled task, or one that changed nothing, leaves the rows as they are.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Deferred start: while the refresh menu item does not exist yet, startRefreshWhenReady stays true
     * as a "start when the action is ready" flag. onCreateOptionsMenu calls this again once the
     * item exists, which animates it and clears the flag. The flag is also saved across recreation
     * under PENDING_START_PROGRESS.
     */
    void startRefreshSpinner() {
        boolean startDeferred = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startDeferred = false;
        }

        startRefreshWhenReady = startDeferred;
    }

    /**
     * Finds the seek bar on first use, then puts both it and the time label back to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.evnotro.nickyjamnewsongs.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    //  Updates the seek bar, times, title and buttons from the service.
    private void refreshPlayerUi() {
        // The seek bar is looked up again on every call, since onStop clears the cached one.
        this.seekBar = (SeekBar) findViewById(com.evnotro.nickyjamnewsongs.R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only while the service holds this playlist. When it does but
            // nothing is prepared, the bar just goes to 0.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    //  Set the title...
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String positionStr;
                    // -1 from getPosition or getDuration means unknown and shows "0:00". For
                    // example, a position of 65000 ms is formatted by TimeFormat for display.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionStr = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        positionStr = "0:00";
                    }
                    setCurrentTime(positionStr);

                    String duration = "0:00";
                    int msec = audioService.getDuration();
                    if (msec != -1) {
                        duration = TimeFormat.format(msec);
                    }
                    setTotalTime(duration);

                    //  Update the progress control, when the player is already playing.
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second updates; progressRunnable keeps posting itself
                        // only while playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    //  Nothing is playing.
                    seekBar.setProgress(0);
                }

                // A new listener is set on every refresh. A user's drag seeks only while the
                // service holds this playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            //  Only seek when this playlist is the one the service is playing.
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // With no service, or a service on another playlist, the controls reset to an idle
                // "No track" state and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                //  Make sure buttons are in a valid state.
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    void stopBlinking() {
        // Needs the time view found; afterwards the time is left visible, whatever the blinker's
        // last step was.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Collapsing the action view ends the spinner; the deferred-start flag is dropped as
            // well.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startRefreshWhenReady = false;
    }

    /**
     * Expands the remote playlist via the manager service and saves it to the same json file that
     * loadPlaylist reads. The seed playlist is built without fromResources; the resource arrays
     * travel as extras instead. The outcome arrives as PLAYLIST_EXPANDED or ERROR, which stop the
     * animation.
     */
    private void expandPlaylist() {
        //  Expand the remote file, and save a copy as the local playlist.
        Intent intent = new Intent(
                "com.evnotro.nickyjamnewsongs.Audio275775.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio275775_PlaylistManager.class);

        // The seed playlist has this screen's id, modes and owner but no tracks; the manager
        // receives the resource ids below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio275775/playlist_759887_679314_275775";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        // The seed is handed to the manager before the service starts, so the EXPAND request works
        // on it.
        Audio275775_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275775_track_files);
        intent.putExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275775_track_titles);
        intent.putExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275775_track_descriptions);
        intent.putExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275775_track_types);

        intent.putExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.FILENAME",
                "Audio275775_playlist.json");

        intent.putExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner starts now, or later if the menu is not built yet; PLAYLIST_EXPANDED or an
        // expansion error stops it.
        startRefreshSpinner();
    }

    /**
     * The adapter is created once and later only given the new list. The list then scrolls to the
     * top row saved by savePlaybackState. A launch index is consumed here when the service is
     * already bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter gets this activity as its context and as both listeners, with this screen's
        // row layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275775));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        //  Show the last topmost item.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstPos = preferences.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPos);
            }
        }

        //  Used to support auto-play for other activities and intent-filter support.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePodcast = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePodcast) {
                    playTrackAt(autoPlayTrackIndex);
                }

                // Cleared whether or not playback started, so a later refresh never replays an old
                // auto-play request. Java binds && tighter than ||, so playback starts when the
                // service is stopped, or when it is paused on a different playlist.
                autoPlayTrackIndex = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }

                boolean samePodcast = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePodcast) {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes. Unlike getPreferences, any screen
     * that opens the same name shares these values.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.evnotro.nickyjamnewsongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference decides the mode, with OFF when none is saved. The list, then the
     * service, then OFF are used only when no preference value was parsed.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPrefs();

        Playlist.RepeatMode repeatMode = null;

        if (preferences != null) {
            String repeatModeStr = preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The saved preference decides the order, with SEQUENTIAL when none is saved. The list, then
     * the service, then SEQUENTIAL are used only when no preference value was parsed.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        SharedPreferences preferences = getAudioPrefs();

        Playlist.PlaylistOrder plMode = null;

        if (preferences != null) {
            String plModeStr = preferences.getString(PLAYLIST_MODE_KEY, Playlist.PlaylistOrder.SEQUENTIAL.name());
            plMode = Playlist.PlaylistOrder.valueOf(plModeStr);
        }
        if (plMode == null) {
            if (playlist != null) {
                plMode = playlist.order;
            }
            else if (audioService != null) {
                plMode = audioService.getShuffleMode();
            }
            else {
                plMode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return plMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, to this activity's
     * preferences. With a playlist it also saves the playback state name and the current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    //  Save the position of the top item.
                    editor.putInt(LIST_INDEX_KEY, firstVisiblePosition);

                    if (playlist != null) {
                        editor.putString(PLAYLIST_PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(PLAYLIST_CURRENT_INDEX_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this screen's playlist, as judged by isSameAs, whether or not it
     * is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The manager's current playlist is set before the SAVE request starts, so the service writes
     * this list to the same json file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evnotro.nickyjamnewsongs.Audio275775.PlaylistManager.action.SAVE",
                                    null,
            this,
            Audio275775_PlaylistManager.class);

        intent.putExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.FILENAME",
                        "Audio275775_playlist.json");

        Audio275775_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Ids for the managed dialogs handled in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Key in getPreferences for the top visible row, written by savePlaybackState and read by
     * refreshList.
     */
    private static final String LIST_INDEX_KEY = "listIndex";

    //  Activity preference names.
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    //  Used to save the player state when the activity is paused.
    private static final String PLAYLIST_PLAYER_STATE_KEY = "playerState";
    private static final String PLAYLIST_CURRENT_INDEX_KEY = "currentTrack";

    //  Saved instance state keys.
    private static final String PENDING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PENDING_LAST_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DESCR = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PENDING_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String PENDING_CAN_EXPAND_PLAYLIST = "NeedRefreshAction";
    private static final String PENDING_EXPAND_PLAYLIST = "PlaylistIsExpandable";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
}
