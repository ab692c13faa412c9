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
 * Implements background playlist operations: loading, expanding and saving.
 */
public class Audio275775_PlaylistManager extends IntentService {
    /**
     * Action names are built by appending "action.LOAD", "action.EXPAND", "action.SAVE",
     * "action.CANCEL" or "broadcast.*" to this prefix. The trailing dot also sets the preferences
     * name: everything before the last "." (the final character) is kept, so the name is the
     * prefix without its dot.
     */
    private static final String ACTION_PREFIX = "com.evnotro.nickyjamnewsongs.Audio275775.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.evnotro.nickyjamnewsongs.PlaylistManager.extra.";
    /**
     * Static, so it outlives any one service instance while the process lives. LOAD and EXPAND
     * replace it only on success; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * the current status of the Playlist Manager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // sends the local broadcasts of this service
    private LocalBroadcastManager broadcaster;

    // holds a reference to the object doing the work of loading/saving
    // a playlist so that it can be cancelled, etc.
    private volatile Playlist.PlaylistFile loader;

    // holds a reference to the object doing the work of building and expanding
    // a playlist so that it can be cancelled, etc.
    private volatile Playlist.PlaylistExpander builder;

    // has a cancel been requested?
    private volatile boolean cancelled = false;

    /**
     * Creates an IntentService called {@link Audio275775_PlaylistManager}. The
     * single constructor argument is the name used for the worker
     * thread.
     */
    public Audio275775_PlaylistManager() {
        // IntentService runs intents one at a time on this worker thread, so LOAD, EXPAND and SAVE
        // never overlap. CANCEL is acted on earlier, in onStartCommand.
        super("Audio275775_PlaylistManager");
    }

    /**
     * Creates an intent used to load a playlist from a specified local file.
     * <p>The maximum age is set to 0, so the age of the file is not checked.</p>
     *
     * @param context The context in which the intent will be used.
     * @param filename The filename of the file that contains the playlist to load.
     * @return The Intent to be used to start the Audio275775_PlaylistManager in order to load the specified playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context,
                Audio275775_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        // 0 disables the age check. Without this extra, onHandleIntent falls back to 86400000 ms
        // (24 * 60 * 60 * 1000, one day).
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns the action prefix for PlaylistManager actions.
     *
     * @return The action prefix for PlaylistManager actions.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines if the {@link Audio275775_PlaylistManager} is currently expanding
     * the current playlist.
     *
     * @param context The context in which the query is being run.
     * @return <CODE>true</CODE> if the {@link Audio275775_PlaylistManager} is
     *          currently expanding the current playlist, <code>false</code> otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, not the field, so it works while the service is stopped. After
        // the service stops, it reports the last status stored.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if the {@link Audio275775_PlaylistManager} is currently loading
     * or expanding a playlist.
     *
     * @param context The context in which the query is being run.
     * @return <CODE>true</CODE> if the {@link Audio275775_PlaylistManager} is
     *          currently loading or expanding a playlist, <code>false</code> otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if the {@link Audio275775_PlaylistManager} is currently saving or expanding a playlist.
     *
     * @param context The context in which the query is being run.
     * @return <CODE>true</CODE> if the {@link Audio275775_PlaylistManager} is currently
     *          saving or expanding a playlist, <code>false</code> otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Retrieves the stored status of the Audio275775 PlaylistManager.
     * @return The stored status of the Audio275775 PlaylistManager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // A missing key gives UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // read the stored status
        SharedPreferences preferences = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf(".")), Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")){
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Loads the playlist from the specified local file.
     * <p>Note: It is important that this code run on a background (worker) thread.</p>
     *
     * @param filename Identifies the object to load the playlist from.
     * @param maxAgeMillis The maximum age of the file in milliseconds for the playlist to be considered fresh.
     *                     If the playlist is older than maxAgeMillis, it is not retrieved.
     *                     A value of 0 or less disables the check.
     * @return A reference to the retrieved {@link Playlist} object if
     *          the file was successfully read and parsed, otherwise
     *          <CODE>null</CODE>.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // store for later
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before the read, so time spent reading does not count toward the age.
                long now = System.currentTimeMillis();

                // attempt to read the specified cached playlist file
                loader.load(this, filename);
                // A cancelled or failed read that throws nothing sets no status here. The status
                // stays LOADING and the method returns null.
                if (loader != null && !loader.isCancelled() && !loader.hasFailed()){
                    long age = now - loader.timestamp;
                    // if playlist age should be checked, verify that playlist age is acceptable
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)){
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else{
                        // playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the specified playlist to the specified local file and broadcasts
     * the result.
     * <p>Note: It is important that this code run on a background (worker)
     * thread.</p>
     *
     * @param playlist The playlist to save.
     * @param filename The file the playlist will be saved to; if it is
     *          <CODE>null</CODE> or empty, an error is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)){
            // Set before the loader field is replaced, so onDestroy sees SAVING and does not
            // cancel the write.
            setStatus(PlaylistStatus.SAVING);
            // store for later
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    // attempt to write the playlist to the specified file
                    loader.save(this, filename);
                    // Stored before the broadcast, so a receiver calling readStatus already sees
                    // SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    // Creates a new Intent to broadcast that the playlist was saved
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // save the filename for the playlist
                    intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);

                    // local broadcast, delivered only within this app
                    broadcaster.sendBroadcast(intent);
                    // Skips the error path below, which runs only on invalid input or a failed
                    // write.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets and stores the current status of the Audio275775 PlaylistManager.
     * @param status The current status of the Audio275775 PlaylistManager.
     */
    private void setStatus(PlaylistStatus status) {
        // commit() writes synchronously, so the status is persisted before any broadcast that
        // follows it.
        this.status = status;
        // store current status in case status receiver is not yet active
        SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf(".")), Context.MODE_PRIVATE);
        if (preferences != null){
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null){
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any read or expansion still running when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // only cancel the read action if not saving
        // since the save action should not be cancelled
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())){
            // Only sets the cancel state; the read itself stops wherever PlaylistFile checks it.
            loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())){
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles incoming intents.
     * <p>Called on a worker thread.</p>
     * <p>In response to any incoming Intents,
     * broadcasts a Local Broadcast containing the result.</p>
     *
     * @param intent The Intent that started this service. This may be null if the service has been restarted after its process has been killed.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                // Stored before the filename check, so an empty filename moves LOADING straight to
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                // retrieve the location of the playlist file to read
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // defaults to one day
                long max_age = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
                // start the process of retrieving and parsing the file
                if (filename != null && !"".equals(filename)) {
                    // max_age is 0 for intents from createLoadIntent. It is one day only when the
                    // extra is absent.
                    Playlist playlist = loadPlaylist(filename, max_age);
                    // cancelled is never reset in this instance. After a CANCEL, every later LOAD
                    // it handles ends as CANCELLED_LOADING.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (builder == null || !builder.isCancelled())){
                        // check if LOADING was successful and notify caller
                        if (playlist != null) {
                            // Creates a new Intent to broadcast that the playlist was loaded
                            Intent intnt = new Intent();
                            // currentPlaylist is replaced only here, after an uncancelled load
                            // that returned a playlist.
                            intnt.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            intnt.addCategory(Intent.CATEGORY_DEFAULT);
                            // store in local field so that PlaylistManager can retrieve if necessary
                            currentPlaylist = playlist;
                            // save the filename for the playlist
                            intnt.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                            // include the playlist ID so that it can be verified when expanding
                            intnt.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);

                            // local broadcast, delivered only within this app
                            broadcaster.sendBroadcast(intnt);
                        }
                        else{
                            // Creates a new Intent to broadcast that the playlist was not loaded
                            Intent intnt = new Intent();
                            intnt.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            intnt.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status left by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING, or
                            // LOADING if the read stopped without an exception.
                            intnt.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                            intnt.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                            broadcaster.sendBroadcast(intnt);
                        }
                    }
                    else{
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else{
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy, so a later setCurrentPlaylist does not change which playlist this
                // expansion uses.
                Playlist current = currentPlaylist;
                if (current != null){
                    final String playlistID = current.id;
                    Playlist playlist = null;
                    // All four resource ids must be supplied. The default 0 is not a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // An empty filename disables saving. A null filename with the flag set still
                    // tries to save and ends as ERROR_SAVING.
                    boolean saveToFile = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                    // expand the playlist contained in the currentPlaylist
                    if (cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null){
                        Resources resources = getResources();
                        if (resources != null){
                            // Kept in the field so a CANCEL or onDestroy can cancel it while
                            // expand runs.
                            builder = new Playlist.PlaylistExpander(current.id, current.name);
                            if (builder != null){
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the current playlist before expanding,
                                // so the built playlist keeps it.
                                builder.version = current.version;
                                builder.title = current.title;
                                builder.source = current.source;
                                builder.category = current.category;
                                playlist =
                                        builder
                                                .expand(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }
                    // check if EXPAND was cancelled
                    if (builder != null && builder.isCancelled()){
                        // Checked before the result, so a build that returned a playlist after
                        // being cancelled is still reported as cancelled. currentPlaylist is left
                        // unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (playlist != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the playlist as it was before expansion; currentPlaylist is
                        // replaced with the expanded one only below.
                        AudioService.onPlaylistExpanded(current);
                        // the EXPAND ended successfully, so replace any existing playlist
                        // with the playlist that was expanded
                        // then broadcast the EXPANDED playlist
                        if (playlist != null) {
                            Intent intnt = new Intent();
                            intnt.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            intnt.addCategory(Intent.CATEGORY_DEFAULT);
                            // store in local field so that PlaylistManager can retrieve if necessary
                            currentPlaylist = playlist;
                            // include the playlist ID so that it can be verified
                            intnt.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);

                            // local broadcast, delivered only within this app
                            broadcaster.sendBroadcast(intnt);
                        }
                        // The save happens after the EXPANDED broadcast, so the status then moves
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveToFile){
                            savePlaylist(playlist, filename);
                        }
                    }
                    else{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else{
                    // No current playlist to expand, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this runs; if it is null, the result
                // is ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
                ;
            }
        }
    }

    /**
     * STATUS comes from the status field as last set. FILENAME and PLAYLIST_ID are left out when
     * null.
     */
    private void broadcastError(String filename, String playlistID){
        // Creates a new Intent to broadcast that an operation failed
        Intent intnt = new Intent();
        intnt.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intnt.addCategory(Intent.CATEGORY_DEFAULT);
        intnt.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null){
            intnt.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistID != null){
            intnt.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistID);
        }

        // local broadcast, delivered only within this app
        broadcaster.sendBroadcast(intnt);
    }

    /**
     * Called when the Audio275775_PlaylistManager is started by the system based on a
     * call to Context.startService.
     * <p>
     * Checks if a cancellation has been requested before other actions are handled and
     * stops the service if so.
     * </p>
     *
     * @param intent The Intent supplied to startService.
     * @param flags Additional data about this start request.
     * @param startId A unique integer representing this specific request to start.
     * @return The value returned by the IntentService implementation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches work already
        // running on the worker thread.
        if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())){
            // process a Cancel request
            cancelled = true;
            // cancel the remaining operation currently being executed
            if (loader != null){
                    loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
            }
            if (builder != null){
                builder.cancel();
            }
            // Asks the service to stop; onDestroy then repeats the cancel for any loader or
            // builder still active.
            stopSelf();
        }

        // CANCEL intents are still queued here, and onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }
}
