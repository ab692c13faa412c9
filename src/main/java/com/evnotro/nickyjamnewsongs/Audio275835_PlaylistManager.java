/*
 * Runs playlist load, expand and save jobs one at a time on the worker thread of an IntentService,
 * and reports each outcome as a local broadcast. onHandleIntent picks the job by the intent's
 * action. A load reads a Playlist.PlaylistFile and checks its age. An expand builds a new playlist
 * from four string-array resources, seeded from the current playlist. A save writes the current
 * playlist to a file. The static currentPlaylist links these jobs, so an expand or a save needs an
 * earlier successful load or a call to setCurrentPlaylist. Every status change goes to both the
 * volatile field and shared preferences, so the static is... helpers can query it from any
 * context.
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

public class Audio275835_PlaylistManager extends IntentService {

	static final String ACTION_LOAD = "com.evnotro.nickyjamnewsongs.Audio275835.PlaylistManager.action.LOAD";
	/**
	 * The load job treats a value of zero or less as no age limit. createLoadIntent puts 0, so its
	 * loads accept any age, while an intent without this extra gets a one-day limit.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.evnotro.nickyjamnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String ACTION_EXPAND = "com.evnotro.nickyjamnewsongs.Audio275835.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.evnotro.nickyjamnewsongs.Audio275835.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.evnotro.nickyjamnewsongs.Audio275835.PlaylistManager.action.SAVE";

	static final String EXTRA_FILENAME = "com.evnotro.nickyjamnewsongs.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.evnotro.nickyjamnewsongs.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.evnotro.nickyjamnewsongs.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evnotro.nickyjamnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.evnotro.nickyjamnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.evnotro.nickyjamnewsongs.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evnotro.nickyjamnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.evnotro.nickyjamnewsongs.PlaylistManager.extra.STATUS";

	/**
	 * Success broadcasts carry EXTRA_FILENAME or EXTRA_PLAYLIST_ID. The not-loaded and error
	 * broadcasts also carry EXTRA_STATUS, the name of the PlaylistStatus value at the time they
	 * are sent.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.evnotro.nickyjamnewsongs.Audio275835.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evnotro.nickyjamnewsongs.Audio275835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.evnotro.nickyjamnewsongs.Audio275835.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.evnotro.nickyjamnewsongs.Audio275835.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.evnotro.nickyjamnewsongs.Audio275835.PlaylistManager.broadcast.ERROR";

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load and each save, and kept in a field so onStartCommand and onDestroy can
	 * flag it as cancelled while the worker uses it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a cancel intent and never cleared in this class, so any later load or expand on the
	 * same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private volatile Playlist.PlaylistExpander expander;

	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio275835_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	public Audio275835_PlaylistManager() {
		super("Audio275835_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get a reference to the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The file is not flagged while status is SAVING, so a save under way is left to finish, but a
	 * running or pending expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && null != playlistFile && (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
		}
		if (null != expander && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (null != filename && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of three cancel signals counts here, including an expander left on this
					// instance by an earlier cancelled expand.
					if (cancelled || (null != playlistFile && playlistFile.isCancelled()) || (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (null != playlist) {
						if (null != playlist) {
							final Intent successIntent = new Intent();
							successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast goes out, so a receiver
							// that calls getCurrentPlaylist gets the new playlist.
							currentPlaylist = playlist;
							successIntent.putExtra(EXTRA_FILENAME, filename);
							successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(successIntent);
						}
					} else {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
						// the file reported failure without throwing.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					// Reached when the filename is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so the whole expansion works on one playlist even if
				// setCurrentPlaylist runs meanwhile.
				final Playlist savedPlaylist = currentPlaylist;
				if (null != savedPlaylist) {
					final String playlistId = savedPlaylist.id;
					Playlist playlist = null;
					// A missing extra yields 0. getStringArray throws Resources.NotFoundException
					// for an id that does not exist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename keeps the flag, and if
					// it is set, savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (null != savedPlaylist) {
						final Resources resources = getResources();
						if (null != resources) {
							expander = new Playlist.PlaylistExpander(savedPlaylist.id, savedPlaylist.name);
							if (null != expander) {
								// Get the arrays of stuff
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Carry over any applicable items from the saved playlist
								expander.folder = savedPlaylist.folder;
								expander.mediaPath = savedPlaylist.mediaPath;
								expander.mediaType = savedPlaylist.mediaType;
								expander.tags = savedPlaylist.tags;
								// Expand the playlist
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel from onStartCommand during expand() is seen here, after the build,
					// and takes precedence over a built playlist.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (null != playlist) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist the expansion started from,
							// before currentPlaylist is replaced by the expanded one.
							AudioService.onPlaylistExpanded(savedPlaylist);
							if (null != playlist) {
								final Intent successIntent = new Intent();
								successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								successIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(successIntent);
							}
							// Saving runs only after the EXPANDED broadcast. savePlaylist then
							// moves the status to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a null or empty filename ends in ERROR_SAVING and an
				// error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// This should be handled in the onStartCommand method
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != playlistFile) {
					playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// Stopping the service also leads to onDestroy, which repeats the cancellation on
				// the file and the expander.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the file loaded without cancel or failure and is fresh.
	 * Otherwise it returns null, with status showing why.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (null != playlistFile) {
			long now = 0;
			try {
				now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// Nothing to return
				} else {
					// For example, with a limit of 86400000 and a timestamp 90000000 ms before
					// now, age 90000000 exceeds the limit, so the status is STALE and null is
					// returned. A negative age, meaning a timestamp after now, is also stale.
					long age = now - playlistFile.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the preferences file that setStatus writes. Its name is the prefix without the
	 * trailing dot. valueOf throws IllegalArgumentException if the stored name matches no
	 * PlaylistStatus value.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getPrefix() {
		return "com.evnotro.nickyjamnewsongs.Audio275835.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Ends in one of two ways: SAVED plus a saved broadcast, or ERROR_SAVING plus an error
	 * broadcast. An invalid playlist or filename skips straight to the error path.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			boolean error = false;
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (null != playlistFile) {
				try {
					if (false) {
						throw new IOException();
					}
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			} else {
				return;
			}
			if (!error) {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so readStatus in other components sees each step before the
	 * next one starts.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Also update the saved status value in case all hell breaks loose.
		SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the field, so callers set the status before calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

}
