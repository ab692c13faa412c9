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

/**
 * IntentService that runs load, expand and save requests one at a time on its worker thread.
 * Cancel requests act at once in onStartCommand on the main thread. Status is kept in shared
 * preferences so the static methods can read it from any component.
 */
public class Audio275790_PlaylistManager extends IntentService {

    // constants
    static final String ACTION_LOAD = "com.evnotro.nickyjamnewsongs.Audio275790.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.evnotro.nickyjamnewsongs.Audio275790.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.evnotro.nickyjamnewsongs.Audio275790.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.evnotro.nickyjamnewsongs.Audio275790.PlaylistManager.action.CANCEL";
	// extras use a prefix without the "Audio275790" part
	private static final String EXTRA_PREFIX = "com.evnotro.nickyjamnewsongs.PlaylistManager.";

	// private variables
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;



	/**
	 * A max age of 0 turns the age check off, so this intent never gets the one-day default used
	 * in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(Audio275790_PlaylistManager.ACTION_LOAD, null, 
				context, Audio275790_PlaylistManager.class );
		load.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		load.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		return load;
	}

	/**
	 * The prefix ends with a dot, which readStatus and setStatus strip to name the preferences
	 * file.
	 */
	public static String getActionPrefix() {
		return "com.evnotro.nickyjamnewsongs.Audio275790.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether any playlist resources are being loaded.
	 * @param context  a context used to read the status from Android's preferences.
	 * @return true if the playlist is either loading or expanding, false otherwise.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether the playlist is currently being saved.
	 * @param context  a context used to read the status from Android's preferences.
	 * @return true if the playlist is either saving or expanding, false otherwise.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Constructs a new instance of the <code>Audio275790_PlaylistManager</code> class.
	 */
	public Audio275790_PlaylistManager() {
		super("Audio275790_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Loads the specified playlist file.
	 * Called on the service's worker thread.  
	 * @param filename  the name of the playlist file
	 * @param maxAgeMillis  the maximum accepted age of the file, or 0 for no limit
	 * @return the loaded playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before loading, so the time the load takes does not count toward the age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// Returns null without changing the status; onHandleIntent then checks for
				// cancellation.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) { 
					return playlist; 
				}
				long mtime = playlistFile.timestamp;
				long age = now - mtime;
				// With a one-day limit (86400000), a file modified 25 hours ago has age 90000000
				// and is stale. A modification time later than now gives a negative age and is
				// also rejected.
				if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
					// the playlist file can not be used because it is too old
					setStatus(PlaylistStatus.STALE);
					return playlist; 
				}
				playlist = playlistFile.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before currentPlaylist is replaced, which happens later in
				// onHandleIntent.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the specified playlist to a file.
	 * @param playlist  the playlist
	 * @param filename  the filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set before the file is built so that onDestroy does not cancel a save in progress.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) return;
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * Sets the status of the playlist manager.
	 * @param status  the new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (preferences == null) return;
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) return;
		editor.putString("STATUS", status.name());
		// commit writes synchronously, so readStatus sees the new status as soon as this returns.
		editor.commit();
	}

	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(getActionPrefix() + "broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field, so callers must call setStatus before broadcastError.
		error.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (filename != null) {
			error.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a running load is flagged as cancelled.
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null 
				&& (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
		}
		if (playlistExpander != null 
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy.
		// The intent is still queued through super, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		Playlist playlist;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			// defaults to one day
			long maxAgeMillis = intent.getLongExtra(
					EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 
					86400000L);

			// load the playlist from a playlist file
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMillis);

			// Checked after the load, so a cancellation replaces whatever status loadPlaylist set
			// and sends an error instead of PLAYLIST_NOT_LOADED.
			if (cancelled || 
					(playlistFile != null && playlistFile.isCancelled()) || 
					(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Broadcast the result.
			if (playlist == null) {
				Intent failure = new Intent();
				failure.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				failure.addCategory(Intent.CATEGORY_DEFAULT);
				// At this point the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
				// if the load stopped without reading.
				failure.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
				failure.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
				broadcastManager.sendBroadcast(failure);
				return;
			}
			if (playlist != null) {
				Intent success = new Intent();
				success.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				success.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist changes only on success; a failed load keeps the previous one.
				currentPlaylist = playlist;
				success.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
				success.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(success);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expanding requires a playlist that has already been loaded or expanded.
			Playlist parentPlaylist = currentPlaylist;
			if (parentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String parentPlaylistId = parentPlaylist.id;
			// All four resource ids must be supplied; an absent extra yields 0, which names no
			// resource.
			int files = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
			int titles = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
			int descriptions = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypes = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
			String newFilename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
			boolean save = (
						!"".equals(newFilename) && 
						intent.getBooleanExtra(EXTRA_PREFIX + 
									"extra.SAVE_AFTER_EXPANDING", false)
				);

			// create a playlist from the app's string array resources.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, parentPlaylist.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.name);
					if (playlistExpander != null) {
						String[] filesArray = resources.getStringArray(files);
						String[] titlesArray = resources.getStringArray(titles);
						String[] descriptionsArray = resources.getStringArray(descriptions);
						String[] trackTypesArray = resources.getStringArray(trackTypes);
						playlistExpander.sourcePath = parentPlaylist.sourcePath;
						playlistExpander.ownerId = parentPlaylist.ownerId;
						playlistExpander.folderName =  parentPlaylist.folderName;
						playlistExpander.parentId = parentPlaylist.parentId;
						playlist = playlistExpander.expand(
								filesArray, titlesArray, descriptionsArray, trackTypesArray
						).build();
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
			}

			// the expansion may have been cancelled through onStartCommand; if so,
			//   report the cancellation instead of a result.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, parentPlaylistId);
				return;
			}

			// Broadcast the result.
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, parentPlaylistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the parent playlist, before currentPlaylist is replaced by the expanded
				// one.
				AudioService.onPlaylistExpanded(parentPlaylist);
				Intent success = new Intent();
				success.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				success.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				success.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(success);
			}
			// Runs after the expanded broadcast, so listeners see PLAYLIST_EXPANDED before
			// PLAYLIST_SAVED or the save error.
			if (save) {
				savePlaylist(playlist, newFilename);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves currentPlaylist; if none is set, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist parentPlaylist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			savePlaylist(parentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled directly by onStartCommand
		}
	}

}
