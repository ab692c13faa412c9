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
 * A service to manage loading, saving and expanding Playlists.
 * 
 * All of the methods to load, expand and save Playlists are done on a single background thread
 * to avoid clashes between multiple long-running operations.
 * Each method runs synchronously, in sequence with any others.
 * 
 * A method can broadcast messages to indicate progress or completion.
 */
public class Audio275800_PlaylistManager extends IntentService {
	
	/**
	 * Name of the package this service belongs to.
	 */
	private static final String PACKAGE_NAME = Audio275800_PlaylistManager.class.getPackage().getName();
	
	/**
	 * Prefix for actions and Broadcasts.
	 */
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio275800.PlaylistManager.";
	
	/**
	 * Prefix for extra parameters.
	 */
	private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
	
	/**
	 * Action to load a Playlist from a file.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/**
	 * Action to expand a Playlist.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Action to save a Playlist to a file.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Action to cancel any current activity in the service.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Extra parameter for an action: filename to load from/save to.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	/**
	 * Extra parameter for an action: maximum age of file in milliseconds for ACTION_LOAD.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * Extra parameter for an action: resource ID for ACTION_EXPAND.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	/**
	 * Extra parameter for an action: resource ID for ACTION_EXPAND.
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	/**
	 * Extra parameter for an action: resource ID for ACTION_EXPAND.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Extra parameter for an action: resource ID for ACTION_EXPAND.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Extra parameter for an action: whether the Playlist expanded by ACTION_EXPAND should
	 * be saved to EXTRA_FILENAME afterwards.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Broadcast indicating a playlist was loaded successfully.
	 * Also contains EXTRA_FILENAME and EXTRA_PLAYLIST_ID, which identify the playlist
	 * that was loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; 
	
	/**
	 * Broadcast indicating that a playlist couldn't be loaded for some reason.
	 * Also contains EXTRA_FILENAME and EXTRA_STATUS to identify the reason.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; 
	
	/**
	 * Broadcast indicating a playlist was saved successfully.
	 * Also contains EXTRA_FILENAME, which identifies the file the playlist was saved to.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; 
	
	/**
	 * Broadcast indicating a playlist was expanded successfully.
	 * Also contains EXTRA_PLAYLIST_ID, which identifies the playlist
	 * that was expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; 
	
	/**
	 * Broadcast for any error, whether loading, saving, expanding or cancelling.
	 * Also contains EXTRA_STATUS and, where known, EXTRA_FILENAME or EXTRA_PLAYLIST_ID to identify
	 * the operation concerned.
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR"; 
	
	/**
	 * Parameter for BROADCAST_PLAYLIST_NOT_LOADED or BROADCAST_ERROR:
	 * the Status value for the Playlist operation.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Parameter for BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_EXPANDED or BROADCAST_ERROR:
	 * the ID string for the Playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * Reference to the local broadcast manager, used for all local Broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The PlaylistFile currently being accessed for a load or save operation.
	 */
	private volatile Playlist.PlaylistFile fileTask;
	
	/**
	 * The PlaylistExpander currently being accessed for an expand operation.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * The Status of the current playlist operation.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Flag to indicate whether cancelling has been requested.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Name for SharedPreferences used to save the Status.
	 */
	private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	
	/**
	 * Key for the Status value in SharedPreferences.
	 */
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * The most-recently loaded Playlist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Static creator method for ACTION_LOAD.
	 * 
	 * @param context the application Context.
	 * @param fileName filename to load from.
	 * 
	 * @return an Intent ready to pass to Context.startService().
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		// The explicit component means only this service receives the intent. The action string
		// alone selects the branch in onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio275800_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent would
		// apply its one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Load a Playlist from a file.
	 * 
	 * @param filename the filename to load from.
	 * @param maxAgeInMillis maximum age for the file in milliseconds; 0 for no age check.
	 * @return the Playlist loaded from the file, or null if it couldn't be loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
		Playlist loaded = null;
		
		fileTask = new Playlist.PlaylistFile();
		if (fileTask == null) {
			return loaded;
		}
		PlaylistStatus errorStatus;
		try {
			// The time is read before the load, so time spent reading the file doesn't count
			// toward the file's age.
			long now = System.currentTimeMillis();
			fileTask.load(this, filename);
			// A cancelled or failed task leaves the result null without changing the status. The
			// caller then decides between CANCELLED_LOADING and a NOT_LOADED broadcast.
			if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
				long ageInMillis = now - fileTask.timestamp;
				// A timestamp in the future (negative age) counts as stale too. Example: with a
				// max of 86,400,000 ms, a file stamped 90,000,000 ms before now is STALE and
				// yields null.
				if ((maxAgeInMillis > 0L) && ((ageInMillis < 0L) || (ageInMillis > maxAgeInMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				loaded = fileTask.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// This runs before onHandleIntent stores the playlist in loadedPlaylist and
				// broadcasts it.
				AudioService.onPlaylistLoaded(loaded);
			}
			return loaded;
		} catch (FileNotFoundException fnfex) {
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException ioex) {
			ioex.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		
		// Store the error status in SharedPreferences.
		setStatus(errorStatus);
		
		return loaded;
	}
	
	/**
	 * @param wrapper parent Context in which SharedPreferences are stored.
	 * @return the current Playlist expansion Status.
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This must use the same preferences name and key as setStatus. That lets other components
		// read the status without a service instance.
		SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(PREFS_STATUS)) {
			String statusName = preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no constant.
			// Renaming a PlaylistStatus constant therefore breaks values already stored.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	 * @return the prefix used for all actions and Broadcasts.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * @param loadedPlaylist the Playlist set as currently loaded.
	 */
	static void setLoadedPlaylist(final Playlist loadedPlaylist) {
		Audio275800_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * Save a Playlist to a file.
	 * 
	 * @param playlist the Playlist to save.
	 * @param filename the filename to save to.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, a null filename or an empty filename skips the write and falls through
		// to the ERROR_SAVING broadcast below.
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			// SAVING is set before writing so that isSavingOrExpanding reports it. It also stops
			// onDestroy from cancelling the file task mid-save.
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistFile(playlist);
			if (fileTask == null) {
				return;
			}
			try {
				fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				// Only a completed save reaches this return, which skips the error broadcast
				// below.
				return;
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
		
		// Unless things went absolutely perfectly, broadcast the error.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Change the Status of the current Playlist operation and save the value in SharedPreferences.
	 * 
	 * @param newStatus the new Status value
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field feeds broadcastError and onDestroy. The preferences copy serves the static
		// getters.
		status = newStatus;
		
		// Set the new status in SharedPreferences.
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				// commit() writes synchronously, so the status is stored before the worker thread
				// moves on.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error when an operation fails.
	 * 
	 * @param filename filename involved in the operation; may be null if not relevant.
	 * @param playlistId ID string for the playlist involved in the operation;
	 * 		may be null if not relevant.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports whatever status was set last, so callers set the error status before
		// calling here.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);		
	}
	
	/**
	 * @return the loadedPlaylist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * @param wrapper parent Context in which SharedPreferences are stored.
	 * @return whether the current Playlist is being expanded.
	 */
	static boolean isExpanding(final ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @param wrapper parent Context in which SharedPreferences are stored.
	 * @return whether the current Playlist is being either loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @param wrapper parent Context in which SharedPreferences are stored.
	 * @return whether the current Playlist is being either saved or expanded.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Default constructor.
	 */
	public Audio275800_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio275800_PlaylistManager");
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Create the broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Runs on the main thread while the worker may still be busy. A file task is left alone
		// while the status is SAVING.
		if ((status != PlaylistStatus.SAVING) && (fileTask != null) && (fileTask.isLoading() || fileTask.isSaving())) {
			fileTask.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent targetIntent) {
		if (targetIntent != null) {
			final String action = targetIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename check so that isLoadingOrExpanding reports
				// the request at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = targetIntent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 * 3600 * 1000 = 86,400,000 ms (one day) applies only when the
				// extra is absent.
				long maxAgeInMillis = targetIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
				// Cancellation from any source wins over the load result. Even a loaded playlist
				// is then dropped and loadedPlaylist is left unchanged.
				if (cancelled || (fileTask != null && fileTask.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Broadcast whether the Playlist was loaded.
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful, uncancelled load replaces the playlist that
						// ACTION_EXPAND and ACTION_SAVE read.
						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// This is STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING when the task
					// failed without throwing.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Extract the loaded (normal) Playlist.
				// If no loaded Playlist is available, there's nothing to do.
				Playlist loadedPlaylist = Audio275800_PlaylistManager.loadedPlaylist;
				Playlist expandedPlaylist = null;
				if (loadedPlaylist != null) {
					String loadedPlaylistId = loadedPlaylist.id;
					
					// Extract the arguments from the Intent.
					int filesResId = targetIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = targetIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = targetIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = targetIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = targetIntent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A missing filename is null and passes this check. savePlaylist then rejects
					// it with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = targetIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// Check for cancellation.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						
						// Check the Resources are available.
						Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so that onStartCommand and onDestroy can cancel it
							// from the main thread.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null) {
								
								// Read the string arrays for files, titles, descriptions and track types.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Expand the Playlist.
								expander.description = loadedPlaylist.description;
								expander.imageUrl = loadedPlaylist.imageUrl;
								expander.author = loadedPlaylist.author;
								expander.link = loadedPlaylist.link;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before success, so a cancelled expansion never replaces
					// loadedPlaylist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
						return;
					}
					
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the playlist as it was before expansion, and is called
						// before the static field is swapped below.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						
						// If the Playlist expanded successfully, broadcast the new ID.
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// From here on, ACTION_SAVE saves the expanded playlist.
							Audio275800_PlaylistManager.loadedPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// Save the Playlist if requested.
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast. Its SAVED or
							// ERROR_SAVING status replaces EXPANDED.
							savePlaylist(expandedPlaylist, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				} else {
					// No playlist has been loaded, so the error carries neither a filename nor an
					// ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				
				// Set the current status and get the filename to save to.
				setStatus(PlaylistStatus.SAVING);
				String filename = targetIntent.getStringExtra(EXTRA_FILENAME);
				
				// Actually save the Playlist.
				savePlaylist(loadedPlaylist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				
				// Nothing to do here.
				return;
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent targetIntent, final int flags, final int startId) {

		// Cancel any running task and stop the service if ACTION_CANCEL was received.
		if ((targetIntent != null) && (ACTION_CANCEL.equals(targetIntent.getAction()))) {
			// onStartCommand runs on the main thread before the intent is queued. Cancelling here
			// takes effect even while the worker is busy with an earlier intent.
			cancelled = true;
			if (fileTask != null) {
				fileTask.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() without a start ID ends the service even with other intents still queued.
			stopSelf();
		}
	
		// The cancel intent is still queued like any other; onHandleIntent returns at once for it.
		return super.onStartCommand(targetIntent, flags, startId);
	}
}
