/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives a bound playback service and a bound cache service from it. onCreate builds the playlist
 * from resource arrays or asks the playlist manager service to load or expand it, and the
 * manager's answer comes back as a local broadcast that installs the playlist, hands it to the
 * playback service and redraws the list. onStart binds both services and registers the receivers,
 * and onStop saves, cancels the cache pass, unbinds and unregisters, so the service fields are
 * only usable between those two calls. Playback broadcasts update the seek bar, times, title and
 * buttons only while the service is playing this activity's playlist. Long-pressing a row offers
 * ringtone, share, download and track-info actions; the ringtone actions run through a permission
 * flow that keeps its target in pendingRequestType and pendingRequestValue.
 */
package com.evnotro.nickyjamnewsongs;

import android.Manifest;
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
 * The activity itself listens for button clicks, row clicks and row context menus, so the adapter
 * and every control report to this one instance.
 */
public class Audio275790 extends AndromoActivity
	implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles results from the playlist manager service. LOADED and EXPANDED both replace playlist
	 * with the manager's current playlist while keeping the repeat and shuffle modes read from
	 * preferences; LOADED also saves the playlist back and refreshes the controls, EXPANDED stops
	 * the refresh animation. NOT_LOADED falls back to expanding from the resource arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evnotro.nickyjamnewsongs.Audio275790.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, because afterwards isSameAs would
				// compare the service's playlist with the new object. The service is switched over
				// below only when it has no playlist or holds this screen's old one, so a playlist
				// from another screen keeps playing.
				boolean callingAudioService = Audio275790.this.audioService != null && (Audio275790.this.audioService.getPlaylist() == null || Audio275790.this.audioService.getPlaylist().isSameAs(Audio275790.this.playlist));
				// Modes are read from preferences before the swap and written onto the loaded
				// playlist, so the user's stored modes win over whatever the loaded playlist
				// carried.
				Playlist.RepeatMode repeatMode = Audio275790.this.getRepeatMode();
				Playlist.PlaylistOrder shuffleMode = Audio275790.this.getShuffleMode();
				Playlist loadedPlaylist = Audio275790_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio275790.this.playlist = loadedPlaylist;
					Audio275790.this.playlist.repeatMode = repeatMode;
					Audio275790.this.playlist.order = shuffleMode;
					Audio275790.this.syncServicePlaylist(Audio275790.this.playlist);
					Audio275790.this.refreshList();
					Audio275790.this.updateModeIcons();
					// savePlaylist routes the playlist through the manager's static current
					// playlist and starts a SAVE, so the playlist just loaded is written back to
					// the same file.
					Audio275790.this.savePlaylist();
					// Resetting startPosition makes the next play of the new playlist start at the
					// beginning of the track.
					if (callingAudioService) {
						Audio275790.this.audioService.setPlaylist(Audio275790.this.playlist);
						Audio275790.this.audioService.startPosition = 0;
					}
					Audio275790.this.updateControls();
					// If the service is paused on this playlist, the current-time label resumes
					// blinking so the paused state stays visible after the list was replaced.
					if (Audio275790.this.audioService != null && Audio275790.this.isPlayingThisPlaylist()) {
						if (Audio275790.this.audioService.getState() == AudioService.PlaybackState.Paused) {
							if (Audio275790.this.blinkTimer != null) {
								Audio275790.this.blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.evnotro.nickyjamnewsongs.Audio275790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No playlist could be loaded, so it is rebuilt from the resource arrays; that
				// result comes back later as PLAYLIST_EXPANDED.
				Audio275790.this.expandPlaylist();
			} else if ("com.evnotro.nickyjamnewsongs.Audio275790.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same pre-swap check as for LOADED: the service is switched over only when it was
				// idle or playing this screen's playlist.
				boolean callingAudioService = Audio275790.this.audioService != null && (Audio275790.this.audioService.getPlaylist() == null || Audio275790.this.audioService.getPlaylist().isSameAs(Audio275790.this.playlist));
				Playlist.RepeatMode repeatMode = Audio275790.this.getRepeatMode();
				Playlist.PlaylistOrder shuffleMode = Audio275790.this.getShuffleMode();
				Playlist expandedPlaylist = Audio275790_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Audio275790.this.playlist = expandedPlaylist;
					Audio275790.this.playlist.repeatMode = repeatMode;
					Audio275790.this.playlist.order = shuffleMode;
					Audio275790.this.syncServicePlaylist(Audio275790.this.playlist);
					Audio275790.this.refreshList();
					Audio275790.this.updateModeIcons();
					if (callingAudioService) {
						Audio275790.this.audioService.setPlaylist(Audio275790.this.playlist);
						Audio275790.this.audioService.startPosition = 0;
					}
				}
				// Runs whether or not the manager produced a playlist, so the spinner started by
				// expandPlaylist does not keep running after an empty result.
				Audio275790.this.stopRefreshAnimation();
			} else if ("com.evnotro.nickyjamnewsongs.Audio275790.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.evnotro.nickyjamnewsongs.Audio275790.PlaylistManager.broadcast.ERROR".equals(action)) {
				String strStatus = intent.getStringExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.STATUS");
				if (strStatus != null) {
					// The STATUS extra must be the exact name of a PlaylistStatus constant;
					// valueOf throws IllegalArgumentException for any other text.
					PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						// Only an expansion error stops the refresh animation, because only
						// expandPlaylist started it.
						case ERROR_EXPANDING: {
							Audio275790.this.stopRefreshAnimation();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Receives playback broadcasts from the audio service and mirrors them onto the seek bar, time
	 * labels, title and play/pause buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The guard below drops every broadcast while the service holds another playlist, so
			// another screen's playback never moves this screen's controls.
			String action = intent.getAction();

			// Make sure we are playing this playlist - otherwise, ignore
			if (!Audio275790.this.isPlayingThisPlaylist()) {
				return;
			}

			if ("com.evnotro.nickyjamnewsongs.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.STATE");
				intent.getIntExtra("com.evnotro.nickyjamnewsongs.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name; a missing or unknown value makes
				// valueOf throw instead of falling to the default branch.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
				switch (state) {
					case Playing: {
						Audio275790.this.updateControls();
						Audio275790.this.updatePlayPauseButtons(true);
						Audio275790.this.hideTimeBlink();
						break;
					}
					case Preparing: {
						if (Audio275790.this.audioService != null) {
							Audio275790.this.setTrackTitle(Audio275790.this.audioService.getNowPlayingText());
						}
						Audio275790.this.updatePlayPauseButtons(true);
						Audio275790.this.hideTimeBlink();
						if (Audio275790.this.seekBar != null) {
							Audio275790.this.seekBar.setProgress(0);
						}
						Audio275790.this.setCurrentTime("0:00");
						break;
					}
					case Paused: {
						Audio275790.this.updatePlayPauseButtons(false);
						if (Audio275790.this.blinkTimer != null) {
							Audio275790.this.blinkTimer.start();
						}
						break;
					}
					case Stopped: {
						// onStop nulls seekBar, so a Stopped broadcast that arrives before
						// updateControls has run again looks the view up here.
						if (Audio275790.this.seekBar == null) {
							Audio275790.this.seekBar = (SeekBar)Audio275790.this.findViewById(R.id.seekbar);
						}
						if (Audio275790.this.seekBar != null) {
							Audio275790.this.seekBar.setProgress(0);
						}
						Audio275790.this.setCurrentTime("0:00");
						Audio275790.this.updatePlayPauseButtons(false);
						Audio275790.this.hideTimeBlink();
						// The title is cleared only when it shows a track name; if it already
						// shows the no_track text, that text is left in place.
						if (Audio275790.this.statusText != null && !Audio275790.this.statusText.equals(Audio275790.this.getString(R.string.no_track))) {
							Audio275790.this.setTrackTitle("");
						}
						break;
					}
					default: {
						break;
					}
				}
				// After every state change the whole list is redrawn, so the adapter re-reads the
				// playlist's current track and state.
				RecyclerView.Adapter adapter = Audio275790.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.evnotro.nickyjamnewsongs.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio275790.this.seekBar != null) {
					// The seek position arrives in the same units the service uses for
					// getPosition, and the label is formatted from the same value so bar and text
					// agree.
					int seekPosition = intent.getIntExtra("com.evnotro.nickyjamnewsongs.extra.SEEK_POSITION", 0);
					Audio275790.this.seekBar.setProgress(seekPosition);
					Audio275790.this.setCurrentTime(TimeFormat.format(seekPosition));
				}
			} else if ("com.evnotro.nickyjamnewsongs.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.evnotro.nickyjamnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. While stopped, a real text is blanked
				// unless the title currently shows no_track; for example a stopped service with
				// title "Song A" shows nothing, but with title no_track shows the new text.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = Audio275790.this.getString(R.string.no_track);
				} else {
					if (Audio275790.this.audioService != null && Audio275790.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (Audio275790.this.statusText != null && !Audio275790.this.statusText.equals(Audio275790.this.getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				Audio275790.this.setTrackTitle(nowPlayingText);
			} else if ("com.evnotro.nickyjamnewsongs.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio275790.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evnotro.nickyjamnewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evnotro.nickyjamnewsongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with the service's playback state. It returns true when any record changed so onPostExecute
	 * redraws the list; the activity field must be set before execute.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
		Audio275790 activity;

		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean viewChanged = false;
			// Both the playlist and the bound cache service are needed; without the cache service
			// nothing is checked and false is returned.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// When caching is off every cached file counts as missing. Cached records then lose
				// their flag and downloaded ones go back to NONE.
				boolean cacheEnabled = CacheSettings.canCacheAudio();
				// Auto-download is read once per pass, so toggling the setting takes effect on the
				// next pass.
				boolean autoStartDownloads = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service plays another playlist, current is a placeholder item, so
					// the service's track from that playlist is not matched against this list.
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem current = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// The loop header checks isCancelled before each item, so the cancel in onStop
					// ends the pass after the current item instead of finishing the list.
					int count = activity.playlist.size();

					// Check for files that have cache info but are not currently being played
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrent = item.matches(current);

							// If we have cache info for this item, update it if necessary
							boolean hasCacheInfo = activity.audioCacheService.containsItem(fromUri);
							// Items without a cache record are only checked by the current-item
							// step further down.
							if (hasCacheInfo) {

								// cacheItem is read once; the state used later for auto-download
								// is this value from before any change made in this pass.
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								// A cached record keeps its flag only while its file still exists.
								if (cacheItem.cached) {
									// Cached item
									boolean fileExists = false;
									// With caching disabled or no file name, fileExists stays
									// false, so a cached record loses its flag even if the file is
									// still on disk.
									if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File f = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
										fileExists = f.exists();
									}
									if (!fileExists) {
										// Clear the cached flag
										activity.audioCacheService.setFlag(fromUri, false);
										viewChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED record becomes cached when its file is present
									// and falls back to NONE when it is not; either way the row is
									// redrawn.
									boolean fileExists = false;
									if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File f = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
										fileExists = f.exists();
									}
									if (fileExists) {
										// Update the cache state for the file
										activity.audioCacheService.setFlag(fromUri, true);
									} else {
										// Remove the cache info
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									viewChanged = true;
								}

								// Check auto download
								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED records are handed to the download queue only with
								// auto-download on, and only for downloadable items that are not
								// live streams.
								if (autoStartDownloads && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// Check for playing or streaming but back to stopped
									if (!playingThisPlaylist || !isCurrent) {
										// A record still marked PLAYING or STREAMING after
										// playback moved to another track or another playlist is
										// set to STOPPED.
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
										viewChanged = true;
									}
								}
							}

							// Check current item
							if (playingThisPlaylist && isCurrent) {
								// The current item's state comes from the service: playing and
								// streaming gives STREAMING, playing from a file gives PLAYING,
								// paused gives PAUSED; any other service state leaves the record
								// untouched through continue.
								CacheItem.CacheState serviceCacheState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										serviceCacheState = CacheItem.CacheState.STREAMING;
									} else {
										serviceCacheState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									serviceCacheState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}

								activity.audioCacheService.setStatus(fromUri, serviceCacheState);
								viewChanged = true;
							}
						}
					}
				} else {
					// Without a bound playback service only the file reconciliation runs; playback
					// states in the records are left as they are.
					int count = activity.playlist.size();

					// Check for files that have cache info but are not currently being played
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;

							// If we have cache info for this item, update it if necessary
							boolean hasCacheInfo = activity.audioCacheService.containsItem(fromUri);
							if (hasCacheInfo) {

								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								// Shared by both branches below; a cached record whose file exists
								// skips the redraw through continue, every other change reaches
								// viewChanged.
								boolean fileExists = false;

								if (cacheItem.cached) {
									// Cached item
									if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File f = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
										fileExists = f.exists();
									}
									if (!fileExists) {
										// Clear the cached flag
										activity.audioCacheService.setFlag(fromUri, false);
									} else {
										// A cached record whose file is still present needs no
										// change and no redraw.
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Downloaded item
									if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File f = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
										fileExists = f.exists();
									}
									if (fileExists) {
										// Update the cache state for the file
										activity.audioCacheService.setFlag(fromUri, true);
									} else {
										// Remove the cache info
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
								} else {
									// No action needed
									continue;
								}

								// Refresh the view since we changed the cache item in some way
								viewChanged = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return viewChanged;
		}

		@Override
		protected void onPostExecute(Boolean viewChanged) {
			// Runs on the main thread; a cancelled pass never touches the adapter, even if it
			// found changes.
			if (!isCancelled() && viewChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Intent extra holding the index of a track to start once the playback service is connected;
	 * -1 means none.
	 */
	public static final String AUTOPLAY_PARAM = "AutoPlayTrack";
	public static final String FROM_NOTIFICATION_PARAM = "fromNotification";

	/**
	 * Bundle key under which pendingItem is saved, so a track-info lookup interrupted by
	 * recreation is restarted.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	static final int SHOWING_TRACK_INFO_DIALOG = 2;
	static final int GETTING_TRACK_INFO_DIALOG = 3;

	private static boolean verboseLogging = true;
	private static AndromoActivity.ParentActivityHelper activityHelper = new AndromoActivity.ParentActivityHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Replaced by manager broadcasts and, on connect, by the service's own instance when both
	 * describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * When set, track 0 is played once the service is available; onCreate clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent; reset to -1 once it has been tried.
	 */
	private int autoPlayTrack;
	private boolean retainingInstance;

	private MenuItem refreshMenuItem;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private Audio275790.AudioServiceReceiver audioServiceReceiver;
    private Audio275790.SetRingtoneReceiver setRingtoneReceiver;
	private Audio275790.PlaylistManagerReceiver playlistManagerReceiver;
	private Audio275790.AudioCacheServiceReceiver cacheServiceReceiver;

	private LocalBroadcastManager localBroadcastManager;

    /**
     * Ringtone type 1, 2 or 3 and the row position kept while permission dialogs or the settings
     * screen are open; -1 means no request is waiting. Every exit of the permission flow resets
     * both.
     */
    private int pendingRequestType = -1;
    private int pendingRequestValue = -1;
	private PlayerType streamType;
	/**
	 * Set when the refresh animation was asked for before the menu item existed;
	 * onCreateOptionsMenu starts the animation and clears it.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; true for expandable playlists.
	 */
	private boolean needRefreshAction;

	boolean showingTrackInfo;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoDescription;
	String trackInfoShoutcast;
	String trackInfoTitle;
	String trackInfoYear;
	/**
	 * Scroll offset of the track-info dialog, saved across recreation and restored after the
	 * dialog is laid out.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	private int activeTint;
	AudioItem pendingItem;
	/**
	 * Metadata lookup running behind the progress dialog; cancelled when that dialog is cancelled
	 * or the activity is destroyed.
	 */
	MetadataTask pendingTask;
	/**
	 * A stream URI that matches this value skips the network lookup in prepareTrackInfoDialog.
	 * volatile makes a write from one thread visible to readers on another.
	 */
	volatile String lastBadHtml;
	private Toast toast;
	private int inactiveTint;
	private boolean playlistExpandable;
	/**
	 * Copy of the text last put in the title view, kept even while the view is missing; several
	 * methods compare it with no_track.
	 */
	private String statusText;
	private int toolbarColor;
	int appNameResId = -1;

	/**
	 * Moves the seek bar and time label to the service's position, then reposts itself after 1000
	 * ms while the service is playing, so the updates stop by themselves once playback stops.
	 */
	class ProgressUpdater implements Runnable {
		@Override
		public void run() {
			// A null service or seek bar ends the chain, since nothing is reposted.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	}

	// Seekbar update
	private Runnable progressUpdater = new ProgressUpdater();
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time before the
	 * connection arrives; onStop unbinds when either flag is set.
	 */
	private boolean bindRequested = false;
	private AudioService audioService;

	/**
	 * Connection to the playback service; on connect it reconciles playlists, starts any pending
	 * auto-play and restores the mode icons.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder hands out the service through serviceRef; the result is checked for null
			// below before use.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			// Coming off created or stopped, update controls (buttons, totals, etc.)
			updateControls();

			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			// With no playlist yet, the service is left as it is; the manager broadcast will sync
			// it later.
			if (playlist != null) {
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					// An idle service (no playlist or an empty one) receives this playlist,
					// without resuming earlier playback.
					if (currentPlaylist == null || currentPlaylist.size() == 0) {
						// Copy the active playlist to the playback service
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
					} else if (playlist.isSameAs(currentPlaylist)) {
						// When both describe the same playlist, this screen adopts the service's
						// instance, so its current index and state match what is playing and the
						// adapter is pointed at it.
						playlist = currentPlaylist;

						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}

					// Handle auto-play
					if (autoPlayTrack >= 0) {
						// Auto-play this track
						playTrack(autoPlayTrack);
						// Both auto-play requests are consumed after one attempt: an explicit
						// track from the intent wins, otherwise a pending request plays track 0.
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			// Other initialization
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound = false;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Connection to the cache service; on connect it switches the service to the shared
			// cache file, merges this screen's own file into it and starts a cache pass.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio275790_cache.dat");
			// The sync pass needs the cache service, so it runs once the service is connected.
			cacheTask = new PlaylistCacheTask();
			// The task reads the activity through this field, so it must be set before execute.
			cacheTask.activity = Audio275790.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheTrackInfoTask = null;
		}
	};
	private AudioCacheListener cacheTrackInfoTask;
	private Audio275790.PlaylistCacheTask cacheTask;

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips visibility, so the label alternates between shown and hidden while
			// paused; hideTimeBlink stops the timer and forces it visible.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	/**
	 * Starts false, so the first tick sets the label invisible and the next sets it visible.
	 */
	private boolean timeBlinkVisible = false;
	private final Handler handler = new Handler();

    private int rotation = -1;
	/**
	 * All five flags are set true in the constructor; they decide which share and context-menu
	 * entries are offered and accepted.
	 */
	private boolean shareMenuEnabled;
	private boolean contextRingtoneEnabled;
	private boolean contextNotificationEnabled;
	private boolean contextAlarmEnabled;
	private boolean contextShareEnabled;

	public Audio275790() {
		streamType = PlayerType.STREAM;
		shareMenuEnabled = true;
		contextRingtoneEnabled = true;
		contextNotificationEnabled = true;
		contextAlarmEnabled = true;
		contextShareEnabled = true;
		// Starting tints used until applyThemeColors replaces them from the toolbar theme.
		activeTint = -536870913;
		inactiveTint = -536870913;
		autoPlayTrack = -1;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for a track: title, then album, artist and year in brackets, then the
	 * URI for remote items. For title "Song", album "A", artist "B" and no year the text is "Song
	 * (A, B)"; with no title only the URI is used. The result is wrapped in the listening_to
	 * string.
	 */
	private String describeTrack(AudioItem item) {
		String desc = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				desc = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Each present field is joined by ", ", so with only artist and year set the
				// bracket holds "artist, year".
				if (hasAlbum || hasArtist || hasYear) {
					desc += " (";
					if (hasAlbum) {
						desc += album;
						if (hasArtist) {
							desc += ", " + artist;
						}
						if (hasYear) {
							desc += ", " + year;
						}
					} else if (hasArtist) {
						desc += artist;
						if (hasYear) {
							desc += ", " + year;
						}
					} else if (hasYear) {
						desc += year;
					}
					desc += ")";
				}
				// Remote items add their URI so the recipient can open the track; local items do
				// not.
				if (item.isRemote()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += item.uri;
				}
			} else {
				// No title
				String url = item.uri;
				// An item without a title or URI leaves desc empty, which is still passed to
				// listening_to.
				if (url != null && url.length() > 0) {
					desc = item.uri;
				}

			}
		}

		return getString(R.string.listening_to, desc);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio275790_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; list position uses the
	 * activity's own getPreferences file instead.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.evnotro.nickyjamnewsongs.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF. The playlist and service values are
	 * consulted only when the preferences object is null; a stored name that is not a RepeatMode
	 * constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAudioPrefs();
		String repeatStr = null;
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatStr);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Reads the stored playlist order the same way as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.PlaylistOrder getShuffleMode() {
		SharedPreferences prefs = getAudioPrefs();
		String mode = null;
		Playlist.PlaylistOrder order = null;
		if (prefs != null) {
			mode = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name());
			order = Playlist.PlaylistOrder.valueOf(mode);
		}

		if (order == null) {
			if (playlist != null) {
				order = playlist.order;
			} else if (audioService != null) {
				order = audioService.getShuffleMode();
			} else {
				order = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Maps a RingtoneManager type to its label for messages. Only TYPE_RINGTONE, TYPE_NOTIFICATION
	 * and TYPE_ALARM have labels; any other value, 3 included, reaches the throw.
	 */
	private String getTypeName(int rType) {
		switch (rType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case 3:
			default:
				break;
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + rType);
	}

    /**
     * Reports telephony unless the telephony manager says PHONE_TYPE_NONE; a missing manager
     * counts as a phone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Android 6.0 and later require the user to allow writing system settings; earlier versions
     * report true here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

	/**
	 * Decided by Playlist.isSameAs, not by object identity.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * False for null or for the URI last recorded in lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	void hideTimeBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The manager reads the playlist from Audio275790_playlist.json; maxAgeMillis is 24 hours on a
	 * normal start and 0 when track info is being restored.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.evnotro.nickyjamnewsongs.Audio275790.PlaylistManager.action.LOAD", null, this, Audio275790_PlaylistManager.class);
		loadIntent.putExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.FILENAME", "Audio275790_playlist.json");
		loadIntent.putExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	// Actions for ContextMenuInfoListener

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id carries the action and the item id the row position, which
		// onContextItemSelected decodes; invalid positions get no menu.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is offered only on devices with telephony, matching the check in
		// setAsRingtone.
		if (contextRingtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (contextNotificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (contextAlarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (contextShareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The pause button shows only when isPlaying is true and this activity's playlist is the one
	 * loaded in the service.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// For example a PLAYING broadcast while the service holds another playlist still shows the
		// play button.
		boolean playing = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist afterwards, restores the saved
	 * scroll position, and tries any pending auto-play once the service is bound.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// The activity is passed as context, item click listener and context-menu listener.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275790));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// This is the activity-private preferences file, not getAudioPrefs.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// listIndex is written by savePosition; a fresh install scrolls to row 0.
		if (prefs != null) {
			int idx = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(idx);
			}
		}

		// Auto-play waits until both the playlist and the service exist; otherwise the flags stay
		// set for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean callingAudioService = playlist.isSameAs(audioService.getPlaylist());
				// Starts only when the service is stopped or paused on another playlist, so
				// playback already running, or paused on this playlist, is not interrupted.
				if (audioService.isStopped() || (audioService.isPaused() && !callingAudioService)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean callingAudioService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !callingAudioService)) {
					playTrack(0);
				}
			} else {
				return;
			}
			// Reached only when one of the two auto-play branches ran, so the request is dropped
			// after one attempt.
			autoPlayPending = false;
		}
	}

	/**
	 * Stores the request, then asks for confirmation; OK opens the system write-settings screen
	 * for this package with request code 50, which onActivityResult handles. Cancel, back or
	 * dismissal clears the stored request.
	 */
	private void requestWriteSettingsPermission(final int rType, final int index) {
        pendingRequestType = rType;
        pendingRequestValue = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Yes
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        Uri uri = Uri.parse("package:com.evnotro.nickyjamnewsongs");
                        intent.setData(uri);
                        Audio275790.this.startActivityForResult(intent, 50);
                        return;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        // No
                        pendingRequestType = -1;
                        pendingRequestValue = -1;
                        return;
                    }

                    default: {
                        pendingRequestType = -1;
                        pendingRequestValue = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestValue = -1;
            }
        });
    }

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.evnotro.nickyjamnewsongs.Audio275790.PlaylistManager.action.SAVE", null, this, Audio275790_PlaylistManager.class);
		saveIntent.putExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.FILENAME", "Audio275790_playlist.json");
		Audio275790_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Second step of the ringtone flow: checks storage write permission. Without it, the request
	 * code is the ringtone type 1, 2 or 3 so onRequestPermissionsResult can tell them apart; with
	 * it, the ringtone is set at once and the stored request cleared.
	 */
	private void saveWithPermission(int type, int value) {
        pendingRequestType = type;
        pendingRequestValue = value;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user confirms first and OK
            // asks with the stored type as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Yes
                                ActivityCompat.requestPermissions(Audio275790.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                return;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                // No
                                pendingRequestType = -1;
                                pendingRequestValue = -1;
                                return;
                            }

                            default: {
                                pendingRequestType = -1;
                                pendingRequestValue = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestValue = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
            // value does nothing.
            switch (type) {
                case 1:
				    setAsRingtone(value, RingtoneManager.TYPE_RINGTONE);
				    break;
                case 2:
                    setAsRingtone(value, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(value, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestValue = -1;
        }
    }

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position holds an
	 * item, the item is not a live stream and, for ringtones, the device has telephony; each
	 * failure shows a toast and stops. The work itself is done by SetRingtoneService.
	 */
	private void setAsRingtone(int position, int rType) {
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(rType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(rType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony()) {
			// Doesn't support telephony, fail if requested ringtone
			if (rType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.evnotro.nickyjamnewsongs.SetRingtoneService.AUDIO_ITEM", item);
		// The folder is sent with the item so the service can locate files that are stored under
		// the playlist's folder.
		intent.putExtra("com.evnotro.nickyjamnewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.evnotro.nickyjamnewsongs.SetRingtoneService.RINGTONE_TYPE", rType);
		startService(intent);
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon and stores it; commit
	 * writes synchronously, so getRepeatMode reads the new value right away.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * Sets the order on this playlist and on the service's, shuffling each when SHUFFLE is chosen,
	 * then updates the icon and stores the mode.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder order, String toastMsg) {
		if (playlist != null) {
			playlist.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}

		if (currentPlaylist != null) {
			currentPlaylist.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE) {
				// A service playlist with the same items as ours, such as the same instance
				// adopted in onServiceConnected, is not shuffled a second time; any other service
				// playlist is shuffled on its own.
				if (playlist == null || !currentPlaylist.hasSameItems(playlist)) {
					currentPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(order);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so later no_track checks
	 * still see the latest text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The same click listener handles OK and Cancel and tells them apart by the which argument;
	 * back or an outside tap goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Fills the track-info fields and swaps the progress dialog for the info dialog. The work is
	 * posted to handler, which was created with the activity, so the dialog calls run on the main
	 * thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio275790.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
					String shoutcast = "";
					// ShoutcastInfo.empty() is compared by identity, so only that exact object
					// counts as no stream data.
					if (metadata != null && metadata != ShoutcastInfo.empty()) {
						String sep = System.getProperty("line.separator");
						// Example: title "Song" with song title "Live" becomes "Song", two line
						// separators, then "Live".
						Audio275790.this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + sep + sep + metadata.getSongTitle() : item.title;
						// A serverStatus of 0 shows offline; any other value shows online.
						shoutcast += Audio275790.this.getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep;
						shoutcast += Audio275790.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep;
						shoutcast += Audio275790.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep;
						shoutcast += Audio275790.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep;
						shoutcast += Audio275790.this.getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						Audio275790.this.trackInfoTitle = item.title;
					}
					// Artist, album and year are blanked here, so prepareTrackInfoDialog hides
					// those sections for this dialog.
					Audio275790.this.trackInfoShoutcast = shoutcast;
					Audio275790.this.trackInfoArtist = "";
					Audio275790.this.trackInfoAlbum = "";
					Audio275790.this.trackInfoYear = "";
					Audio275790.this.trackInfoDescription = item.description;
					Audio275790.this.trackInfoScrollY = 0;
					Audio275790.this.showingTrackInfo = true;
					Audio275790.this.showDialog(SHOWING_TRACK_INFO_DIALOG);
					Audio275790.this.isNewHtml(item.uri);
				}
			});
		}
	}

	// Hands the activity's playlist to the playback service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service or no new playlist nothing happens; with a service that has no playlist,
		// the new one is handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				// prepareComparison is called before contentEquals so the comparison starts from a
				// fresh state.
				Playlist.prepareComparison();
				if (!currentPlaylist.contentEquals(playlist)) {
					// A different playlist is playing, so the service is left untouched.
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's current index is trusted only if it still points at the
					// service's current item; otherwise the item is looked up in the new playlist,
					// first by equality and then by URI.
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areEqual(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// If no match was found the index is -1 and the new playlist keeps its own
					// current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist inherits the service's playback state, so the list shows the
				// right state right after the swap.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * One toast is reused, so rapid mode changes replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * If the refresh menu item does not exist yet, progressWhenReady stays true and
	 * onCreateOptionsMenu starts the animation once it is created.
	 */
	void startRefreshAnimation() {
		progressWhenReady = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

    /**
     * Rebuilds all playback controls from the service. With this playlist playing, the seek bar is
     * enabled and set from the service's duration and position; otherwise every control is reset
     * and the title shows no_track.
     */
    private void updateControls() {
        // The seek bar is looked up on every call because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title is set or it shows
					// no_track, so a text set by a broadcast is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String timeDisplay;
					int seekPosition = audioService.getPosition();
					// A position of -1 is shown as 0:00; for example position -1 with duration
					// 180000 gives "0:00 / 3:00" if TimeFormat formats milliseconds.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						timeDisplay = TimeFormat.format(seekPosition);
					} else {
						seekBar.setProgress(0);
						timeDisplay = "0:00";
					}
					setCurrentTime(timeDisplay);

					int totalTime = audioService.getDuration();
					String totalTimeDisplay = "0:00";
					if (totalTime != -1) {
						totalTimeDisplay = TimeFormat.format(totalTime);
					}
					setTotalTime(totalTimeDisplay);

					// Starts the ProgressUpdater chain, which then reposts itself while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A drag seeks only while this playlist is playing; otherwise only the time label
				// follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				hideTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
        }
    }

	/**
	 * OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the active
	 * tint, and ALL_TRACKS the repeat icon in the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		int color = inactiveTint;
		ImageView ibRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (ibRepeat != null) {
			switch (repeatMode) {
				case OFF: {
					ibRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveTint;
					break;
				}
				case ONE_TRACK: {
					ibRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeTint;
					break;
				}
				case ALL_TRACKS: {
					ibRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ibRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeTint;
					break;
				}
				default: {
					ibRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveTint;
					break;
				}
			}
			ibRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets activeTint and inactiveTint and colours the transport controls with them; -1 asks for a
	 * contrast colour from the toolbar theme. Shuffle and repeat start in the inactive tint until
	 * their update methods run.
	 */
	private void applyThemeColors(int color) {
		// Without a given color, derive the tints from the toolbar theme
		if (color == -1) {
			// If the theme attribute does not resolve, activeTint keeps its earlier value.
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, theme));
				activeTint = color;
			}
		} else {
			activeTint = color;
		}
		// inactiveTint equals activeTint unless the toolbar theme resolves, in which case it is
		// dimmed against the theme's primary colour.
		inactiveTint = activeTint;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveTint = ThemeUtils.getDimColor(ThemeUtils.getPrimaryColor(this, theme), activeTint);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeTint);
		}
		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(activeTint);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeTint);
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the inactive tint; SHUFFLE keeps the current drawable
	 * and uses the active tint.
	 */
	private void updateShuffleIcon(Playlist.PlaylistOrder order) {
		ImageButton ibShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ibShuffle != null) {
			int color = inactiveTint;

			switch (order) {
				case SEQUENTIAL: {
					ibShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveTint;
					break;
				}
				case SHUFFLE: {
					color = activeTint;
					break;
				}
				default: {
					ibShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveTint;
					break;
				}
			}
			ibShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's state and current index, in the
	 * activity's own preferences; refreshList reads listIndex back.
	 */
	private void savePosition() {
		// Save the current list position and other state
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example an empty list, and is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						String playerState = playlist.playbackState.name();
						prefsEditor.putString("playerState", playerState);
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Makes position the current track and, once the service is bound, starts it playing; without
	 * a service only the playlist's current index changes.
	 */
	private void playTrack(int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// The item is taken from the adapter, so a position the adapter does not hold starts
		// nothing.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem trackItem = null;
		if (adapter != null) {
			trackItem = adapter.getItem(position);
		}
		if (trackItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);
				// TRACK_INDEX tells the service which track to play; the playlist was handed over
				// just before.
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.TRACK_INDEX", position);
				startService(playIntent);
				// Nulling the view makes setTrackTitle look it up again on the next update.
				trackTitleView = null;
				// Reached without a bound connection after onServiceDisconnected cleared
				// serviceBound while audioService still held the old reference; rebinding lets
				// onServiceConnected rebuild the controls.
				if (!serviceBound) {
					bindRequested = true;
					bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateControls();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code of the write-settings screen; once writing is allowed the stored
		// request continues at the storage permission step, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestValue != -1) {
					saveWithPermission(pendingRequestType, pendingRequestValue);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestValue = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands this playlist to the service and starts its current index, or 0 without a
			// playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When this playlist is playing the service moves to the previous track; otherwise
				// only the playlist's current index moves and the list is redrawn.
				boolean listChanged = false;
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						listChanged = true;
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				if (listChanged) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (id == R.id.next) {
				boolean listChanged = false;
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						listChanged = true;
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				if (listChanged) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any order other than SEQUENTIAL counts as on, so one tap switches it off.
				Playlist.PlaylistOrder order = getShuffleMode();
				if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
					// Off, switch to on
					setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					// On, switch to off
					setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						// Off, switch to single
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						// On for current, switch to all
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						// On for all, switch to off
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * The item id is the row position and the group id the action, as set in
	 * onCreateItemContextMenu; an item id of -1 belongs to another menu and goes to the base
	 * class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		Intent shareIntent = null;
		String longDescription;
		String shareText;

		switch (item.getGroupId()) {
			case 1: {
				if (!contextRingtoneEnabled) {
					break;
				}
                // Ringtone, notification and alarm share one path: with settings writable they go
                // to the storage permission step, otherwise the write-settings request comes
                // first.
                if (canWriteSettings()) {
                    saveWithPermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
				return true;
			}

			case 2: {
				if (!contextNotificationEnabled) {
					break;
				}
                if (canWriteSettings()) {
                    saveWithPermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
				return true;
			}

			case 3: {
				if (!contextAlarmEnabled) {
					break;
				}
                if (canWriteSettings()) {
                    saveWithPermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
				return true;
			}

			case 4: {
				if (!contextShareEnabled) {
					break;
				}
				AudioItem audioItem;
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						longDescription = describeTrack(audioItem);
						// Falls back to a text built from the app name when describeTrack gives an
						// empty string.
						if (longDescription.length() == 0) {
							longDescription = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
						}
						shareText = longDescription;
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
				break;
			}

			// Downloads the track and plays it when the download completes, using a PendingIntent
			// that carries the track index, playlist id, manager prefix, title and a PendingIntent
			// to reload the playlist file.
			case 11: {
				// If the item is not in the cache, add it and play it when the download completes
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable()) {
						if (!audioItem.type.isLiveStream()) {
							Intent autoPlayIntent;
							// Each PendingIntent gets its own request code from RequestCodes. Equal
							// request codes with matching intents would make
							// PendingIntent.getService reuse an existing one.
							int downloadFilePlayRequest = RequestCodes.next();

							// Captured in locals so the intents below describe the playlist and
							// title as they are at the moment of the tap.
							Playlist contextPlaylist = playlist;
							String contextTitle = audioItem.title;
							autoPlayIntent = new Intent("com.evnotro.nickyjamnewsongs.audio.action.PLAY", null, this, AudioService.class);
							autoPlayIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.TRACK_INDEX", position);
							autoPlayIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.PLAYER_TYPE", 0);
							if (contextPlaylist != null) {
								autoPlayIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.PLAYLIST_ID", contextPlaylist.id);
							}
							autoPlayIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio275790_PlaylistManager.getActionPrefix());
							if (contextTitle != null && !contextTitle.isEmpty()) {
								autoPlayIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.TITLE", contextTitle);
							}

							// The reload intent lets the service rebuild this playlist from its
							// file when it starts the track with this screen closed.
							Intent loadIntent = Audio275790_PlaylistManager.createLoadIntent(this, "Audio275790_playlist.json");
							autoPlayIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							// Convert the play intent to a pending intent
							PendingIntent autoPlay = PendingIntent.getService(this, downloadFilePlayRequest, autoPlayIntent, 0);

							if (autoPlay != null) {
								// A bound cache service takes the request directly; otherwise the
								// cache service is started with the same data as extras.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, autoPlay);
								} else {
									Intent addIntent = new Intent("com.evnotro.nickyjamnewsongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									addIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.FROM_URI", audioItem.uri);
									addIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.AUTOPLAY", true);
									addIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.AUTOPLAY_INTENT", autoPlay);
									startService(addIntent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}

							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
					}
				}
				break;
			}

			// Adds the track to the download queue without auto-play, through the bound service if
			// there is one and otherwise by starting it.
			case 12: {
				// If the item is not in the cache, add it
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable()) {
						if (!audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(audioItem.uri);
							} else {
								// Start the service if not running and add
								Intent startIntent = new Intent("com.evnotro.nickyjamnewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.FROM_URI", audioItem.uri);
								startIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.AUTOPLAY", false);
								startService(startIntent);
							}
							return true;
						}
					}
				}
				break;
			}

			// Cancelling needs the bound cache service; without it the tap is consumed with no
			// effect.
			case 13: {
				if (playlist == null || audioCacheService == null) {
					break;
				}
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
					return true;
				}
				break;
			}

			// Groups 14 and 15 both start the selected track.
			case 14:
			case 15: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			case 16: {
				// Only pause if this is the currently playing track
				if (audioService != null && playlist != null) {
					// Pause and stop act only when this playlist is in the service and position is
					// its current track; otherwise the switch breaks and the tap is still
					// consumed.
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

					if (isCurrentTrack) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						// Pause the track
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
						return true;
					}
				}
				break;
			}

			case 17: {
				// Only stop if this is the currently playing track
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

					if (isCurrentTrack) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						// Stop the track
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
						return true;
					}
				}
				break;
			}

			// Resets the saved progress of the track to 0; on the current track of this playlist
			// it also seeks the player to 0.
			case 18: {
				boolean handled = false;
				if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

					if (isCurrent) {
						// Reset the time to 0
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(position), 0);
						}
						handled = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackUri(position), 0);
						handled = true;
					}
				}
				if (handled) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
				// Returns true whether or not anything was reset.
				return true;
			}

			case 19: {
				if (playlist == null) {
					break;
				}
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent startIntent = new Intent("com.evnotro.nickyjamnewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						startIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.FROM_URI", audioItem.uri);
						startService(startIntent);
					}
					return true;
				}
				break;
			}

			case 6: {
				// Track info
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// pendingItem is what prepareTrackInfoDialog reads when the progress
						// dialog is shown, which starts the metadata lookup.
						pendingItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				return true;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}

		// Reached when an action is disabled or its item is missing; the selection is still
		// reported as handled.
		return true;
	}

    @Override
    public void onItemClick(int position) {
		// Negative positions, such as a row that is no longer in the adapter, are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Sets up the controls and list, restores track-info and refresh state, then builds or
	 * requests the playlist. The service is not bound here; onStart does that.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every receiver and unregister call in this class goes through this one manager instance.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio275790_activity_title);

		// Inflate the music controls
		ViewStub bottomMusicControls = (ViewStub)findViewById(R.id.music_controls);
		if (bottomMusicControls != null) {
			bottomMusicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of giving it
			// a new one.
			bottomMusicControls.setInflatedId(View.NO_ID);
			if (bottomMusicControls.inflate() == null) {
				bottomMusicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Create the recycler view

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list's size does not change with its content, so RecyclerView can skip relayout of
		// the view itself on updates.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// appNameResId is looked up once and used for the share fallback text.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			// Keys must match those written in onSaveInstanceState, including the spelling
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A saved pendingItem means a lookup was running; it counts as getting track info so
			// the playlist is loaded without an age limit below.
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the intent has no track to auto-play.
			autoPlayTrack = intent.getIntExtra(AUTOPLAY_PARAM, -1);
			intent.getBooleanExtra(FROM_NOTIFICATION_PARAM, false);
		}
		autoPlayPending = false;

		// Unless the manager is loading or expanding already, an expandable playlist loads in the
		// background, accepting a 24 hour old file or none while restoring track info. Otherwise
		// it is built at once from the resource arrays.
		if (!Audio275790_PlaylistManager.isLoading(this)) {
			// Load it or start the service to load it
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio275790_track_types, R.array.Audio275790_track_files);
			// needRefreshAction keeps the refresh menu item for playlists that can be expanded.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load it in the background
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				// Non-expandable playlists are built synchronously from four resource arrays of
				// files, titles, descriptions and types.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = "Audio275790/playlist_759887_679314_275790";
				playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio275790_track_files, R.array.Audio275790_track_titles, R.array.Audio275790_track_descriptions, R.array.Audio275790_track_types);
				playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				playlistBuilder.order = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				// Id, origin and owner match those in expandPlaylist, so both builds describe the
				// same playlist.
				playlistBuilder.ownerClassName = this.getClass().getName();
				// The list is drawn right away; auto-play waits for the service inside refreshList
				// or onServiceConnected.
				playlist = playlistBuilder.build();
				refreshList();
			}
		} else {
			// The manager is already busy; on a fresh start the flags are worked out here, while
			// after recreation they were restored from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio275790_track_types, R.array.Audio275790_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion in progress keeps showing the refresh animation on the recreated
			// screen.
			if (Audio275790_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the display rotation
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// The rotation at creation time is kept in rotation.
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Initial colours from the theme; onToolbarSwatchReady recolours once the toolbar swatch
		// is known.
		applyThemeColors(-1);
	}

	/**
	 * Builds the two track-info dialogs: the info dialog keeps its inflated view in trackInfoView
	 * so prepareTrackInfoDialog can fill it, and the progress dialog cancels the running lookup
	 * when cancelled.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case SHOWING_TRACK_INFO_DIALOG: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Audio275790.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Audio275790.this.showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case GETTING_TRACK_INFO_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling while no task is running leaves pendingItem and the dialog as they
				// are.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Audio275790.this.pendingTask != null) {
							Audio275790.this.pendingTask.cancel(true);
							Audio275790.this.pendingTask = null;
							Audio275790.this.pendingItem = null;
							Audio275790.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// A share item, when enabled, always appears in the toolbar with its own icon; otherwise
		// it is removed.
		if (shareMenuEnabled) {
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

		// The refresh item is captured so startRefreshAnimation and stopRefreshAnimation can
		// expand and collapse its action view.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// A lookup still running would call back into a destroyed activity, so it is cancelled
		// first.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the toolbar menu; items left unhandled, including the shuffle entries, are passed on
	 * to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share: {
				// Format the current track to share
				String desc = "";
				// A prepared service supplies the now-playing text and, for remote items, the URI;
				// this applies even if the service is playing another playlist.
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						desc = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (desc.length() > 0) {
							desc += " ";
						}
						desc += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a prepared service the playlist's current track is described, if it
					// has one.
					desc = describeTrack(playlist.getCurrentItem());
				}
				String signature = desc;
				if (signature.length() == 0) {
					signature = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, signature);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			// The list position is saved before expanding so the refreshed list scrolls back to
			// the same row.
			case R.id.refresh: {
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			// The shuffle entries leave handled false, so the item is also passed to the base
			// class afterwards.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			// Repeat entries are applied only when a playlist exists.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Saving the position here means it is stored whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Save the current state
		savePosition();
		retainingInstance = false;
	}

	/**
	 * Runs every time a managed dialog is shown, so the track-info dialog is refilled and the
	 * lookup restarted on each display.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		prepareTrackInfoDialog(id);
	}

	/**
	 * Pushes the trackInfo fields into the info dialog's views, as onPrepareDialog does when the
	 * dialog is shown.
	 */
	void updateTrackViews() {
		// Same filling as onPrepareDialog performs for the info dialog.
		prepareTrackInfoDialog(SHOWING_TRACK_INFO_DIALOG);
	}

	/**
	 * For the info dialog, fills each section from the trackInfo fields and hides a section whose
	 * text is empty; for the progress dialog, starts the metadata lookup for pendingItem.
	 */
	private void prepareTrackInfoDialog(int id) {
		if (id == SHOWING_TRACK_INFO_DIALOG) {
			// Nothing is filled unless the dialog is meant to be showing and its view has been
			// inflated.
			if (showingTrackInfo && trackInfoView != null) {
				final TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					String titleText;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText = trackInfoTitle;
					} else {
						titleText = getString(R.string.track_has_no_title);
					}
					title.setText(titleText);
				}

				// Each section has a heading, a divider line and a text view, and all three are
				// shown or hidden together.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has laid out its
						// content, when the offset can take effect.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {

			// Stream items fetch stream metadata unless the URI equals lastBadHtml. Asset items
			// are read through a file descriptor. Other items use LocalMetadataTask. A missing item
			// closes the progress dialog; a failed stream lookup also shows
			// unable_to_get_track_info, and an asset that can't be opened shows the title only.
			final AudioItem item = pendingItem;
			if (item != null) {

				if (item.type.isLiveStream()) {
					// Live streams are looked up over the network unless the URI matches
					// lastBadHtml, in which case the dialog shows title-only info at once.
					if (isNewHtml(item.uri)) {
						// pendingItem stays set while the task runs so onSaveInstanceState can
						// save it if the screen is recreated.
						pendingItem = item;

						MetadataLoadTask.TrackLookupListener listener = new Audio275790_TrackLookupHandler(this, item);

						MetadataLoadTask task = new MetadataLoadTask(listener);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = item;
					// One callback instance serves both the asset and the local lookup.
					InfoCallback listener = new Audio275790_InfoLoadedCallback(this, item);

					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						pendingTask = task;
						try {
							String fromUri = item.uri;
							// playlist is still null while a recreated screen loads it.
							String folderName = playlist != null ? playlist.folder : null;
							String assetUri = fromUri;
							// For example folder "music" and URI "a.mp3" give the asset path
							// "music/a.mp3"; with no folder the URI is used as it is.
							if (folderName != null && !"".equals(folderName)) {
								assetUri = folderName + "/" + fromUri;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
						} catch (IOException e) {
							// Clearing the pending state first keeps the cancel listener and
							// onSaveInstanceState from acting on a lookup that never started.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio275790_ShowInfoTask(this, item));
							}
						}

					} else {
						LocalMetadataTask task = new LocalMetadataTask(listener);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// Posted so the dialog is removed after the showDialog call that prepared it has
				// finished.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Audio275790.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.PlaylistOrder order = getShuffleMode();
				int itemId = R.id.shuffle_mode_off;
				// Any order other than SEQUENTIAL checks the shuffle-on entry.
				if (order != Playlist.PlaylistOrder.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_on;
				}
				MenuItem shuffleModeItem = shuffleMenu.findItem(itemId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF: {
						itemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}
				MenuItem repeatModeItem = repeatMenu.findItem(itemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone type from saveWithPermission; a denied request does
        // nothing, and the stored request is cleared in every case.
        switch (requestCode) {
            case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
				}
                break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
        }
		pendingRequestType = -1;
		pendingRequestValue = -1;
    }

	/**
	 * On return to an expandable playlist, the manager's last status decides what happens:
	 * EXPANDED expands again from the resource arrays, SAVED reloads the file with a 24 hour age
	 * limit, any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus playlistStatus = Audio275790_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				// Playlist is available, expand it
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Load it from the last saved
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info state and refresh flags under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view, so it is only updated while the
		// info dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the four receivers, then draws the controls; until the
	 * playback service connects they show the reset state.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		// bindRequested blocks a second bind while the first is still waiting for
		// onServiceConnected.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.evnotro.nickyjamnewsongs.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.evnotro.nickyjamnewsongs.AudioCache.action.START", null, this, AudioCacheService.class);
			// cacheBound holds bindService's return, so a bind the system refuses is tried again
			// on the next onStart.
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null, and onStop nulls it after
		// unregistering, so a receiver is never registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evnotro.nickyjamnewsongs.broadcast.STATE_CHANGED");
			filter.addAction("com.evnotro.nickyjamnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evnotro.nickyjamnewsongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.evnotro.nickyjamnewsongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.evnotro.nickyjamnewsongs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio275790.AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.evnotro.nickyjamnewsongs.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.evnotro.nickyjamnewsongs.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio275790.SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.evnotro.nickyjamnewsongs.Audio275790.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.evnotro.nickyjamnewsongs.Audio275790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.evnotro.nickyjamnewsongs.Audio275790.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.evnotro.nickyjamnewsongs.Audio275790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.evnotro.nickyjamnewsongs.Audio275790.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio275790.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
		if (cacheServiceReceiver == null) {
			IntentFilter cacheServiceFilter = new IntentFilter("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.STATUS_CHANGE");
			cacheServiceFilter.addAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.SAVED");
			cacheServiceFilter.addAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.LOADED");
			cacheServiceFilter.addAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.CANCELLED");
			cacheServiceFilter.addAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.DOWNLOADING");
			cacheServiceFilter.addAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.DOWNLOADED");
			cacheServiceFilter.addAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheServiceFilter.addAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.DELETED");
			cacheServiceFilter.addAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.ERROR");
			cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new Audio275790.AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheServiceFilter);
		}
		// The service may not be connected yet; onServiceConnected calls updateControls again.
		updateControls();
	}

	/**
	 * Saves an expandable playlist, cancels the cache pass, unbinds both services and unregisters
	 * every receiver, so no broadcast or callback reaches the stopped screen.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is written when the activity stops, unless the manager is
		// saving or expanding it already.
		if (playlistExpandable && !Audio275790_PlaylistManager.isSaving(this)) {
			// Saving on stop keeps the manager's file in step with the last modes and order.
			savePlaylist();
		}
		// cancel(true) lets the running cache pass end at its next isCancelled check, and
		// onPostExecute skips the redraw.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also covers a bind still waiting for its connection, because bindRequested is
		// set as soon as bindService is called.
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (cacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		// Cached views are dropped so the next update looks them up again.
		trackTitleView = null;
        seekBar = null;
		// The menu item can be recreated, so the animation is collapsed and progressWhenReady
		// cleared when the screen stops.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int labelColor) {
		// -1 means no primary colour was found, and the music controls keep their background.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout mainMusicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (mainMusicControls != null) {
				mainMusicControls.setBackgroundColor(toolbarColor);
			}
		}

		// labelColor is passed on, so a label colour of -1 makes applyThemeColors derive the tints
		// from the theme.
		applyThemeColors(labelColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

    /**
     * Inflates audio_main as the screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	// Playlist manager functions
	private void expandPlaylist() {
		// Asks the manager to rebuild the playlist from the resource arrays, save it to
		// Audio275790_playlist.json and broadcast PLAYLIST_EXPANDED, or ERROR with
		// ERROR_EXPANDING.
		Intent expandIntent = new Intent("com.evnotro.nickyjamnewsongs.Audio275790.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275790_PlaylistManager.class);
		// Keep the existing preferences for the new playlist
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		// Id, origin, modes and owner match the playlist built in onCreate, so the expanded
		// playlist counts as the same one for isSameAs.
		playlistBuilder.id = "Audio275790/playlist_759887_679314_275790";
		playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		playlistBuilder.order = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = this.getClass().getName();

		// The empty playlist reaches the manager through its static current playlist, since the
		// intent only carries resource ids and the file name.
		Audio275790_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		expandIntent.putExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275790_track_files);
		expandIntent.putExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275790_track_titles);
		expandIntent.putExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275790_track_descriptions);
		expandIntent.putExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275790_track_types);

		expandIntent.putExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.FILENAME", "Audio275790_playlist.json");
		// With this flag the manager writes the expanded playlist to the file, which loadPlaylist
		// later reads back.
		expandIntent.putExtra("com.evnotro.nickyjamnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The animation runs until the receiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING
		// status.
		startRefreshAnimation();
	}
}
