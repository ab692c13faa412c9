/*
 * Runs playlist jobs one at a time on a background worker thread: loading a playlist file,
 * expanding the current playlist from string-array resources, and saving it. The intent's action
 * picks the job. Each outcome is sent as a local broadcast and also stored as a PlaylistStatus in
 * private shared preferences, so other components can poll readStatus. A loaded or expanded
 * playlist becomes the static current playlist that expand and save work on. Cancel intents are
 * caught in onStartCommand on the main thread, which flags the running PlaylistFile or
 * PlaylistExpander through shared volatile fields.
 */
package com.evnotro.nickyjamnewsongs;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.evnotro.nickyjamnewsongs.Playlist.PlaylistExpander;
import com.evnotro.nickyjamnewsongs.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio275814_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.evnotro.nickyjamnewsongs.Audio275814.PlaylistManager";

    private static final String EXTRA_PREFIX = "com.evnotro.nickyjamnewsongs.PlaylistManager";

    /**
     * Broadcast actions sit under ACTION_PREFIX too, so every broadcast name starts with the
     * string getActionPrefix returns.
     */
    private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + ".broadcast";

    public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    public static final String EXTRAS_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    /**
     * Zero or less turns off the staleness check in loadPlaylist; when the extra is absent
     * onHandleIntent uses one day.
     */
    public static final String EXTRAS_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + ".PLAYLIST_NOT_LOADED";

    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    public static final String EXTRAS_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRAS_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRAS_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRAS_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRAS_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + ".PLAYLIST_EXPANDED";

    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    /**
     * Builds the same key string as EXTRAS_FILENAME, so both constants read and write the same
     * extra.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX_BROADCAST + ".ERROR";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    /**
     * Name of the preferences file; under LAST_STATUS_PREFERENCE_KEY it holds the enum constant
     * name written by setStatus.
     */
    private static final String LAST_STATUS_PREFERENCE = ACTION_PREFIX;
    private static final String LAST_STATUS_PREFERENCE_KEY = "STATUS";

    /**
     * Static so the playlist outlives each service instance, since an IntentService stops itself
     * once its queue is empty.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns store and expander while onStartCommand and
     * onDestroy read them on the main thread to cancel.
     */
    private volatile PlaylistFile store;
    private volatile PlaylistExpander expander;
    /**
     * Set only by onStartCommand and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio275814_PlaylistManager() {
        super("Audio275814_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service. A max age of 0 turns off the staleness check, so
     * a saved file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent();
        loadIntent.setAction(ACTION_LOAD);
        loadIntent.setComponent(new ComponentName(context, Audio275814_PlaylistManager.class));
        loadIntent.putExtra(EXTRAS_FILENAME, filename);
        loadIntent.putExtra(EXTRAS_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns UNKNOWN when the key is absent. The stored text is parsed with valueOf, which throws
     * IllegalArgumentException for any text that is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences lastStatusPreferences = contextWrapper.getSharedPreferences(LAST_STATUS_PREFERENCE, Context.MODE_PRIVATE);
        if(lastStatusPreferences != null) {
            if(lastStatusPreferences.contains(LAST_STATUS_PREFERENCE_KEY))
            {
                status = PlaylistStatus.valueOf(lastStatusPreferences.getString(LAST_STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null when the load is cancelled or fails, the file is stale, missing or unreadable;
     * only the stale, missing and unreadable cases change the status. The store is assigned before
     * loading so a cancel can reach it mid-load.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        store = new PlaylistFile();
        if(store != null)
        {
            try {
                long systemTime = System.currentTimeMillis();
                store.load(this, filename);
                // Returns without touching the status, so it stays LOADING as onHandleIntent set
                // it.
                if(store.isCancelled() || store.hasFailed()) return playlist;
                if(maxAgeMilliseconds > 0)
                {
                    // The timestamp is compared with the time taken before loading. With a one-day
                    // limit, a file saved two hours ago passes, while one saved two days ago, or
                    // with a future timestamp giving a negative age, is stale.
                    long playlistAge = systemTime - store.timestamp;
                    if(playlistAge < 0 || playlistAge > maxAgeMilliseconds) {
                        // file is stale
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                playlist = store.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch(FileNotFoundException exception)
            {
                // Caught before IOException because FileNotFoundException extends it; reversing
                // the order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null or empty filename or null playlist skips the save and falls through to the error
     * path, as does any IOException from save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Intent intent;
        boolean plsSaved = false;
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            try {
                store = new PlaylistFile(playlist);
                if (store == null) return;
                store.save(this, filename);
                // Set only after save returns normally, so any exception leaves it false and
                // triggers the error path.
                plsSaved = true;
                setStatus(PlaylistStatus.SAVED);
                intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio275814_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);

            }
            catch(IOException exception) {
                exception.printStackTrace();
            }
        }
        if(!plsSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure happened; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());

        if(filename != null)
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);

        if(playlistId != null)
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * Uses commit rather than apply so the status is on disk before the next step, letting
     * readStatus in other components see it at once.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences lastStatusPreferences = getSharedPreferences(LAST_STATUS_PREFERENCE, Context.MODE_PRIVATE);
        if(lastStatusPreferences != null)
        {
            final SharedPreferences.Editor prefsEditor = lastStatusPreferences.edit();
            if(prefsEditor != null)
            {
                prefsEditor.putString(LAST_STATUS_PREFERENCE_KEY, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio275814_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Ends with a dot, giving a prefix that matches every action and broadcast name this class
     * builds.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + '.';
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, which is ready because onCreate runs before
        // any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel the store => don't cancel save
        if(status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving())) {
            // Marks the store cancelled so a load in progress stops early.
            store.cancelState = PlaylistFile.CancelState.CANCELLED;
        }
        // cancel the expander
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread for one queued intent at a time. LOAD reads a file into
     * currentPlaylist; EXPAND builds a new playlist from the current one plus four resource arrays
     * and may save it; SAVE writes currentPlaylist; CANCEL does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcast;
        Playlist playlist = null;
        Playlist newPlaylist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRAS_FILENAME);
                // Default of one day applies only when the extra is missing; createLoadIntent
                // always sends 0.
                final long maxAge = intent.getLongExtra(EXTRAS_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the null result, so a cancelled load reports
                // CANCELLED_LOADING rather than a not-loaded broadcast.
                if(cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                     return;
                }
                // The broadcast carries whatever status loadPlaylist left, such as STALE or
                // NOT_FOUND.
                if(playlist == null) {
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRAS_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
                else if(playlist != null) {
                    // notify activity
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before sending so receivers calling getCurrentPlaylist see the new
                    // playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRAS_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                if(playlist != null) {
                    final String previousPlaylistId = playlist.id;
                    // Missing ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // pass all four.
                    final int filesResId = intent.getIntExtra(EXTRAS_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRAS_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRAS_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRAS_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename gives true here when the flag is set, because
                    // "".equals(null) is false; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRAS_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources;
                        if (playlist != null && (resources = getResources()) != null) {
                            expander = new PlaylistExpander(playlist.id, playlist.name);
                            newPlaylist = null;
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.sourcePath = playlist.sourcePath;
                                expander.sourceExt = playlist.sourceExt;
                                expander.sourceFolder = playlist.sourceFolder;
                                expander.sourceKind = playlist.sourceKind;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel arriving during expand wins over any result, and the error names
                    // the playlist id from before expanding.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousPlaylistId);
                        return;
                    }

                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // notify AudioService
                        AudioService.onPlaylistExpanded(playlist);

                        if (newPlaylist != null) {
                            // notify activity
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving runs after the expanded broadcast, so receivers get EXPANDED
                        // first and then SAVED or an error.
                        if (saveAfterExpanding) savePlaylist(newPlaylist, filename);

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, previousPlaylistId);
                    }
                }
                else {
                    // No playlist has been loaded, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if(ACTION_SAVE.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread, so a cancel takes effect while the worker is still busy instead of
     * waiting in the intent queue. It flags the store and expander and asks the service to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.cancelState = PlaylistFile.CancelState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by super, and onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}
