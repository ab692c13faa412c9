/*
 * Background service that loads, expands and saves a playlist, one queued intent at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast. Callers start it
 * with action intents such as the one createLoadIntent builds, and onHandleIntent dispatches on
 * the action. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so other components can poll it through getStatus and the is... helpers. The static
 * currentPlaylist links the steps: a successful load or expand replaces it, and expand and save
 * read it. A cancel intent is caught in onStartCommand on the main thread, so it can flag and stop
 * the loader or expander while a job is still running.
 */
package com.evnotro.nickyjamnewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275751_PlaylistManager extends IntentService
{
	// Intent actions
	private static final String ACTION_PACKAGE_PREFIX = getPackagePrefix();
	/**
	 * Each action is the package prefix plus a suffix, e.g.
	 * com.evnotro.nickyjamnewsongs.Audio275751.PlaylistManager.action.LOAD, and onHandleIntent and
	 * onStartCommand compare against these exact strings.
	 */
	private static final String ACTION_LOAD = ACTION_PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PACKAGE_PREFIX + "action.CANCEL";

	// Broadcast actions
	private static final String BROADCAST_PACKAGE_PREFIX = ACTION_PACKAGE_PREFIX + "broadcast.";
	/**
	 * Broadcast actions sit under prefix + "broadcast." and go out only through
	 * LocalBroadcastManager, so only receivers in this process see them.
	 */
	private static final String BROADCAST_ERROR = BROADCAST_PACKAGE_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PACKAGE_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PACKAGE_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PACKAGE_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PACKAGE_PREFIX + "PLAYLIST_SAVED";

	// Intent extras
	private static final String EXTRA_PACKAGE_PREFIX = "com.evnotro.nickyjamnewsongs.PlaylistManager.";
	/**
	 * Extra keys use a different prefix from the actions (no Audio275751 segment), so senders must
	 * use these constants rather than build keys from the action prefix.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PACKAGE_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PACKAGE_PREFIX + "extra.STATUS";
	
	// Shared Preferences globals
	private static final String PREFS_NAME = getPackagePrefix().substring(0, getPackagePrefix().length() - 1);;
	/**
	 * The preferences file name is the package prefix minus its trailing dot, and the status is
	 * stored there under this key as the enum constant's name.
	 */
	private static final String PREFS_STATUS_KEY = "STATUS";

	/**
	 * Shared by every caller in the process and by successive service instances; it is set on a
	 * successful load or expand and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread; once set, it
	 * stays set for the rest of this instance, so later expand intents stop early.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander of the job in progress are kept so that onStartCommand and onDestroy
	 * can cancel them from another thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	

	public Audio275751_PlaylistManager()
	{
		// The name passed to super names the worker thread.
		super("Audio275751_PlaylistManager");
	}


	public static String getPackagePrefix() {
		return "com.evnotro.nickyjamnewsongs.Audio275751.PlaylistManager.";
	}


	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio275751_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Saves only with a non-null playlist and a non-empty name. A null or empty argument, or an
	 * IOException, ends in ERROR_SAVING and an error broadcast carrying the file name. On success
	 * the status becomes SAVED and the saved broadcast carries the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !fileName.equals("")) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent newIntent = new Intent();
				newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				newIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(newIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so getStatus already sees the new value when the following
	 * broadcast goes out.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY,  PlaylistStatus.UNKNOWN.name())); 
		}
		return result;
	}

	/**
	 * Every error broadcast carries the current status name, so receivers can tell which step
	 * failed; the file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			newIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(newIntent);
	}

	// Returns null if the file is missing, unreadable, older than
	// maxAgeMillis (when positive) or the load did not complete.
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The clock is read before loading, so age is measured from the start of the load.
				// With maxAgeMillis 1000, a file stamped 400 ms earlier has age 400 and is FRESH,
				// while one stamped 1500 ms earlier is STALE.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled or failed load returns null and leaves the status as the caller set
				// it, which is LOADING from onHandleIntent.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = currentTimeMillis - loader.timestamp;
					// A negative age counts as stale.
					if (maxAgeMillis <= 0l || (ageMillis >= 0l && ageMillis <= maxAgeMillis)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the playlist is returned; onHandleIntent
						// sets currentPlaylist afterwards.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException nofile) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	
	/**
	 * Reads the same static field that the worker replaces after a load or expand.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio275751_PlaylistManager.currentPlaylist;
	}


	static void setCurrentPlaylist(Playlist playlist) {
		Audio275751_PlaylistManager.currentPlaylist = playlist;
	}
	
	
	/**
	 * These helpers read the persisted status, so they answer from any context, even when no
	 * service instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override public void onCreate()
	{
		super.onCreate();
		
		// Set before any intent is handled, because every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override public void onDestroy() {
		// An in-progress save is left to finish, while a load is cancelled through its
		// cancelState. The expander is cancelled whether it is running or only pending.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Runs on the worker thread one intent at a time, so a cancel can only reach a running
			// job through onStartCommand.
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always sets this extra, so the default limit applies only to
				// intents built without it.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// Load the playlist
				if (fileName != null && !fileName.equals("")) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist came back. The expander test also covers a cancel of an
					// earlier expand on this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on this success path.
							Audio275751_PlaylistManager.currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_FILENAME, fileName);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					} else {
						// Broadcast that the playlist was not loaded
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING if the loader failed without an exception.
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(newIntent);
					}
				} else {
					// A null or empty file name fails without touching the file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a current playlist from an earlier load or setCurrentPlaylist;
				// without one, it reports ERROR_EXPANDING with no id.
				Playlist parent = Audio275751_PlaylistManager.currentPlaylist;
				if (parent != null) {
					final String playlistId = parent.id;
					// Each extra must name a string array resource; a missing extra gives 0, which
					// getStringArray cannot resolve.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null file name still enables saving when the
					// flag is set, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					// A cancel already received by this instance stops the expand before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parent.id);
						return;
					} else if (parent != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expandedPlaylist value can be null under a number
							// of conditions.  Whenever it is, we'll reassign the status
							// and broadcast the error. 
							expandedPlaylist = null;
							// The parent's id, name, title, subtitle, description and artwork
							// carry over to the expanded playlist, and its tracks come from the
							// four arrays.
							expander = new Playlist.PlaylistExpander(parent.id, parent.name);
							if (expander != null) {
								String[] trackFiles = resources.getStringArray(filesResId);
								String[] trackTitles = resources.getStringArray(titlesResId);
								String[] trackDescriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.title = parent.title;
								expander.subtitle = parent.subtitle;
								expander.description = parent.description;
								expander.artwork = parent.artwork;
								expandedPlaylist = expander.expand(trackFiles, trackTitles,
										trackDescriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel that arrived during the expand takes precedence over any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the parent playlist before currentPlaylist
						// switches to the expanded one.
						AudioService.onPlaylistExpanded(parent);

						if (expandedPlaylist != null) {
							// Make the expanded playlist current and announce it.
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio275751_PlaylistManager.currentPlaylist = expandedPlaylist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						}

						// Should we save the playlist?
						if (saveAfterExpanding) {
							// The save runs on the same worker thread after the expanded
							// broadcast, so its saved or error broadcast follows that one.
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						// Report that the playlist could not be expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again when its arguments are valid; a null
				// currentPlaylist ends in ERROR_SAVING.
				savePlaylist(Audio275751_PlaylistManager.currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	

	/**
	 * Runs on the main thread as each intent arrives, ahead of the worker queue, so a cancel flags
	 * the running loader and expander at once. stopSelf then leads to onDestroy. The cancel intent
	 * still goes to super and may be queued, and onHandleIntent does nothing with it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
