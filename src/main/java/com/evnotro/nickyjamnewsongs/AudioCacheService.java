/*
 * Keeps an in-memory cache map of audio downloads for the current playlist file, persists and
 * restores it through separate saver and loader services, and starts downloads into it through a
 * downloader service. Work goes out as service intents, and results come back as local broadcasts
 * that four inner receivers handle: they update the current map, the pending-download set and the
 * foreground notification, then re-announce AudioCache events to the rest of the app. A static
 * table keyed by cache filename holds maps between switches, saves and loads. The receivers are
 * registered in onCreate; onDestroy unregisters them before saving and detaching the current map.
 */
package com.evnotro.nickyjamnewsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the audio cache of a playlist.
 *
 * It saves and loads cache files and downloads audio into the cache.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Set in onCreate and used by every broadcast helper and receiver registration, so nothing
     * that broadcasts may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives any one service instance; created lazily by putCache. startSaver
     * stores a map here under the filename it sends to the saver, and switchCache and
     * mergeLoadedCache read loaded maps back by filename. ConcurrentHashMap rejects null keys and
     * values, which putCache guards against.
     */
    private static Map<String, AudioCacheMap> audioCaches;

    /**
     * Name of the cache file that cacheMap belongs to; empty until the first switchToFile.
     */
    private String currentFilename = "";
    /**
     * A load deferred until the save in progress ends: each saver outcome starts it and resets it
     * to empty.
     */
    private String nextFilename = "";
    /**
     * Filename with a save in flight; startSaver refuses a second save of the same name, and saver
     * broadcasts for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Filename with a plain load in flight; used the same way as savingFilename for the loader.
     */
    private String loadingFilename;
    /**
     * Wall-clock stamps compared by hasChanges. A change and a save stamped in the same
     * millisecond compare equal, so the map counts as unchanged.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Count of downloads started by download(); finishDownload decrements it and leaves foreground
     * mode when it reaches zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused so every progress update replaces the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs that download() or a DOWNLOADING broadcast marked as in progress. Kept null rather than
     * empty; isPending treats null as "nothing pending".
     */
    private Set<String> pendingDownloads;

    /**
     * Turns the map's file-delete results into DELETED or ERROR broadcasts for the app.
     */
    private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public void onDeleted(String file, String path, boolean success) {
            if (success) {
                broadcastDeleted(file, path);
            } else {
                broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map for currentFilename. switchCache and mergeLoadedCache replace it, and onDestroy sets
     * it to null, which is why every public accessor checks for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    /**
     * Optional outside listener, called after the broadcast when it is set.
     */
    private AudioCacheListener.AudioCacheStatusListener listener;

    /**
     * Every item status change stamps lastChangeTime, which makes hasChanges true so the next
     * conditional save writes it, then broadcasts STATUS_CHANGE with the enum name before
     * notifying the outside listener.
     */
    private AudioCacheListener.AudioCacheStatusListener itemListener = new AudioCacheListener.AudioCacheStatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.evnotro.nickyjamnewsongs.extra.STATUS", state.name());
            intent.putExtra("com.evnotro.nickyjamnewsongs.extra.FILE", file);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(file, state);
            }
        }
    };

    /**
     * Requires a non-null name; an empty name or the current name does nothing. With a current
     * file, its map is parked in the static table and saved, then the target is switched to
     * without merging. With no current file yet, the target absorbs the entries gathered in the
     * unnamed map. Example: current "" and switchToFile("a") merges into "a"; current "a" and
     * switchToFile("b") saves "a" and starts "b" separately.
     */
    public final void switchToFile(String file) {
        if (file.length() > 0) {
            if (cacheMap != null) {
                if (file.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    putCache(currentFilename, cacheMap);
                    saveFile(currentFilename);
                } else {
                    switchCache(file, true);
                    return;
                }
            }
            switchCache(file, false);
        }
    }

    /**
     * A null or empty filename is ignored; a null map removes that filename's entry instead of
     * storing it.
     */
    public static void putCache(String file, AudioCacheMap audioCacheMap) {
        if (file == null || file.length() <= 0) return;
        if (audioCaches == null) {
            audioCaches = new ConcurrentHashMap<>();
        }
        if (audioCaches == null) {
            return;
        }
        if (audioCacheMap != null) {
            audioCaches.put(file, audioCacheMap);
        } else {
            audioCaches.remove(file);
        }
    }

    /**
     * Returns null for an empty name, before any put, or when nothing is stored under the name.
     */
    public static AudioCacheMap getCache(String file) {
        if (file == null || file.length() <= 0) return null;
        return audioCaches != null ? audioCaches.get(file) : null;
    }

    /**
     * Skips the save when nothing changed since the last completed save.
     */
    private void saveCurrentCache() {
        if (hasChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Writes a "notfound_" flag for the name into private preferences; mergeAndDelete reads the
     * same key and skips any flagged file from then on. apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * Stores the map under the filename before starting the saver, so the table holds it under the
     * name the intent carries. Empty names, null maps and a repeat of the save already running are
     * ignored.
     */
    private void startSaver(String file, AudioCacheMap audioCacheMap) {
        if (file != null && file.length() > 0 && audioCacheMap != null && !file.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(file, audioCacheMap);
            intent.putExtra("com.evnotro.nickyjamnewsongs.extra.FILENAME", file);
            savingFilename = file;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With nothing stored for the file, a new empty map becomes current, is stored, and the loader
     * is asked to fill it; until LOADED arrives, cacheMap is this placeholder. With a stored map,
     * its listeners are rebound to this instance. When oldWillBeRemoved is set and the maps
     * differ, the current map's entries are merged in first, so state recorded in the placeholder
     * during loading carries over.
     */
    private void switchCache(String file, boolean oldWillBeRemoved) {
        AudioCacheMap audioCacheMap = getCache(file);
        if (audioCacheMap == null) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = itemListener;
            putCache(file, cacheMap);
            startLoader(file);
        } else {
            audioCacheMap.deleteListener = mapDeleteListener;
            audioCacheMap.statusListener = itemListener;
            if (oldWillBeRemoved && cacheMap != null && audioCacheMap != cacheMap) {
                audioCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = audioCacheMap;
        }
        currentFilename = file;
    }

    /**
     * Strictly later change than save; see the stamp fields for the equal-millisecond case.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handles a merge-and-delete load. It returns false for an empty name, the current file, or a
     * name with nothing stored. Otherwise the loaded map absorbs the current map, becomes current
     * and is stored under currentFilename. Then the source file is deleted from the app's private
     * files directory with its result ignored, the name is flagged not-found so mergeAndDelete
     * never loads it again, and its table entry is dropped.
     */
    private boolean mergeLoadedCache(String newFilename) {
        if (newFilename == null || newFilename.length() <= 0 || newFilename.equals(currentFilename)) return false;

        AudioCacheMap returnedMap = getCache(newFilename);
        if (returnedMap == null) {
            return false;
        }
        if (returnedMap != null) {
            returnedMap.deleteListener = mapDeleteListener;
            returnedMap.statusListener = itemListener;
            if (returnedMap != cacheMap && cacheMap != null) {
                returnedMap.mergeFrom(cacheMap);
            }
            cacheMap = returnedMap;
            putCache(currentFilename, cacheMap);
        }

        //Delete the merged cache file if it still exists.
        File file = getFileStreamPath(newFilename);
        String path = file.getAbsolutePath();
        if (file.exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                @Override
                public void onResult(boolean success) {

                }
            }).execute(path);
        }
        // Flagged even when the file was already gone, so the merge is never retried.
        markNotFound(this, newFilename);
        if (newFilename != null && newFilename.length() > 0) {
            if (audioCaches != null) {
                audioCaches.remove(newFilename);
            }
        }
        return true;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. Ongoing and
     * alert-once, so the frequent progress rebuilds neither make sound again nor can be swiped
     * away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Drops the set to null once empty; addPendingDownload recreates it on the next add.
     */
    private void removePendingDownload(String file) {
        if (pendingDownloads == null) return;
        pendingDownloads.remove(file);
        if (pendingDownloads.isEmpty()) {
            pendingDownloads = null;
        }
    }

    /**
     * Clamped at zero so a surplus finish cannot push the count negative. When the last download
     * ends, the map is saved if it changed and stopForeground(true) removes the download
     * notification.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    //Get filename from full path.
    private static String getFileName(String fullPath) {
        // Example: "/a/b/song.mp3" gives "song.mp3". A backslash is tried only when there is no
        // forward slash; with neither, the input comes back unchanged, and null gives "".
        if (fullPath == null) return "";
        int lastpos = fullPath.lastIndexOf('/');
        if (lastpos < 0) {
            lastpos = fullPath.lastIndexOf('\\');
        }
        if (lastpos >= 0) {
            fullPath = fullPath.substring(lastpos+1);
        }
        return fullPath;
    }

    /**
     * Always saves the current map, under whatever name is passed.
     */
    private void saveFile(String file) {
        startSaver(file, cacheMap);
    }

    /**
     * Support-library ArraySet, created on first use.
     */
    private void addPendingDownload(String file) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(file);
    }

    /**
     * Used for downloads that finished for a cache file other than the current one, so
     * AudioCacheUpdater records the result in that file. All three strings must be non-empty. The
     * downloader's extras are copied first, which carries the autoplay extras along, and the three
     * keys are then set on top.
     */
    private void startUpdater(String cacheFile, String key, String path, Intent intent) {
        if (cacheFile == null || cacheFile.isEmpty()) return;
        if (key == null || key.isEmpty()) return;
        if (path == null || path.isEmpty()) return;

        Intent serviceIntent = new Intent("com.evnotro.nickyjamnewsongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            serviceIntent.putExtras(intent.getExtras());
        }
        serviceIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.AUDIO_CACHE_FILENAME", cacheFile);
        serviceIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.KEY", key);
        serviceIntent.putExtra("com.evnotro.nickyjamnewsongs.extra.PATH", path);
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    /**
     * Only results for savingFilename count; anything else is stale. Each of SAVED, CANCELLED and
     * ERROR clears savingFilename and starts a deferred load, but only SAVED stamps lastSaveTime
     * and so clears hasChanges.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evnotro.nickyjamnewsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.evnotro.nickyjamnewsongs.extra.FILENAME", file);
                    localBroadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.evnotro.nickyjamnewsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {
                    broadcastCancelled(file);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.evnotro.nickyjamnewsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }

        }
    }

    /**
     * A plain LOADED is applied only to the current file, so a load that finishes after the user
     * moved on is dropped. Example: switch to "a", then to "b" before "a" loads; LOADED("a")
     * changes nothing. LOADED with MERGE_AND_DELETE goes through mergeLoadedCache and stamps a
     * change, so the merged entries are saved later. The other outcomes are matched against
     * loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evnotro.nickyjamnewsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean deleteAfter = intent.getBooleanExtra("com.evnotro.nickyjamnewsongs.extra.MERGE_AND_DELETE", false);
                    if (deleteAfter) {
                        if (mergeLoadedCache(file)) {
                            // Stamped only when the merge happened, so a refused merge does not
                            // cause a save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else if (file.equals(currentFilename)) {
                        // Reads the map the loader stored under this name and merges the
                        // placeholder into it when they differ.
                        switchCache(file, true);
                        if (file.equals(nextFilename)) {
                            nextFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFilename = "";
                    }
                }
            } else if ("com.evnotro.nickyjamnewsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.FILENAME");
                if (file != null && file.equals(loadingFilename)) {
                    broadcastCancelled(file);
                    loadingFilename = "";
                }
            } else if ("com.evnotro.nickyjamnewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.FILENAME");
                // In merge mode a missing file is flagged so mergeAndDelete stops asking for it;
                // no error reaches the app.
                if (intent.getBooleanExtra("com.evnotro.nickyjamnewsongs.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, file);
                    return;
                }
                if (file != null && file.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.evnotro.nickyjamnewsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.FILENAME");
                boolean deleteAfter = intent.getBooleanExtra("com.evnotro.nickyjamnewsongs.extra.MERGE_AND_DELETE", false);
                // Merge-mode load errors are dropped silently and do not disturb loadingFilename.
                if (deleteAfter) {
                    return;
                }
                if (file != null && file.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * An event is applied when its cache filename matches the current file or the current map
     * already holds the URI. download() stamps AUDIO_CACHE_FILENAME with the file that was current
     * at start, so after a switch isCurrentFile turns false for older downloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFile = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = cacheFile != null && cacheFile.equals(currentFilename);

            if ("com.evnotro.nickyjamnewsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Also marks the URI pending, so a later DOWNLOADED, CANCELLED or ERROR for it
                    // reaches finishDownload.
                    if (isCurrentFile || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.TO_PATH");
                        cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(uri);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.evnotro.nickyjamnewsongs.extra.FROM_URI", uri);
                        broadcast.putExtra("com.evnotro.nickyjamnewsongs.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            // Sets the item's flag and DOWNLOADED state, fires the caller's autoplay PendingIntent
            // if asked (a cancelled one is ignored), announces the result, and releases one active
            // download if this one was counted.
            if ("com.evnotro.nickyjamnewsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.TO_PATH");
                        cacheMap.setFlag(uri, true);
                        cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.evnotro.nickyjamnewsongs.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.evnotro.nickyjamnewsongs.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {

                                }
                            }
                        }

                        // Read before removePendingDownload, which would make isPending false.
                        // Example: another file's download that is pending here gives false ||
                        // true, which is true, so it is finished exactly once.
                        boolean doneDownloading = isCurrentFile || isPending(uri);
                        removePendingDownload(uri);
                        broadcastDownloaded(uri, path);
                        if (doneDownloading) {
                            finishDownload();
                        }
                    }
                    // Every completion for another cache file goes to the updater, even when the
                    // current map also holds the URI.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.TO_PATH");
                        startUpdater(cacheFile, uri, path, intent);
                    }
                }
            } else if ("com.evnotro.nickyjamnewsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(uri)) {
                        long progressBytes = intent.getLongExtra("com.evnotro.nickyjamnewsongs.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.evnotro.nickyjamnewsongs.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.TO_PATH");
                        String filename = path != null ? getFileName(path) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Same id as startForeground, so this replaces the foreground notification
                        // rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.evnotro.nickyjamnewsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // A cancel answered after the download ended finds it DOWNLOADED, ERROR or
                    // CANCELLED, already counted: it changes nothing.
                    CacheItem.CacheState state = cacheMap.getState(uri);
                    if ((isCurrentFile || cacheMap.contains(uri)) && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.ERROR && state != CacheItem.CacheState.CANCELLED) {
                        // Set before finishing, so a repeated cancel for the same URI hits the
                        // state check above and is not counted twice.
                        cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
                        if (isCurrentFile || isPending(uri)) {
                            removePendingDownload(uri);
                            finishDownload();
                        }
                    }
                }
            } else if ("com.evnotro.nickyjamnewsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Sends the downloader's message when there is one, otherwise a generic error,
                    // then releases the download slot only if it was counted.
                    if (isCurrentFile  || cacheMap.contains(uri)) {
                        cacheMap.setState(uri, CacheItem.CacheState.ERROR);
                        String error = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            broadcastErrorMessage(uri, error);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || isPending(uri)) {
                            removePendingDownload(uri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Answers from AudioCacheUpdater for downloads that belonged to another cache file. A URI's
     * pending slot is released by whichever comes first, this receiver or the downloader receiver;
     * the other sees isPending false and only broadcasts.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evnotro.nickyjamnewsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.evnotro.nickyjamnewsongs.extra.AUTOPLAY", false);
                    // Fires the autoplay PendingIntent when the returned extras request it; a
                    // cancelled PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.evnotro.nickyjamnewsongs.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {

                            }
                        }
                    }
                    if (isPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.evnotro.nickyjamnewsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancel and error only release the slot; nothing is broadcast to the app.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            } else if ("com.evnotro.nickyjamnewsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Ignores empty names and a repeat of the load in flight. Starts the loader with startService,
     * not as a foreground service, and clears nextFilename when it was the deferred load.
     */
    final void startLoader(String file) {
        if (file != null && file.length() > 0 && !file.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.evnotro.nickyjamnewsongs.extra.FILENAME", file);
            loadingFilename = file;
            startService(intent);

            if (file.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder around this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Creates a silent, low-importance channel hidden on the lock screen (Android O and later),
     * points the static AudioCacheMap directory at "audio_cache" under external files, and
     * registers the four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Static, so every map shares it. If getExternalFilesDir returns null, File treats the
        // parent as absent and the path is just "audio_cache".
        AudioCacheMap.directory = new File(getExternalFilesDir(null), "audio_cache").getPath();
        // The EMPTY map is replaced, so status listeners are never attached to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.statusListener = itemListener;

        // Each receiver is registered once per instance, and registering resets that channel's
        // in-flight filename so no earlier guard blocks new work.
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.evnotro.nickyjamnewsongs.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.evnotro.nickyjamnewsongs.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.evnotro.nickyjamnewsongs.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.evnotro.nickyjamnewsongs.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.evnotro.nickyjamnewsongs.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.evnotro.nickyjamnewsongs.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.evnotro.nickyjamnewsongs.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.evnotro.nickyjamnewsongs.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.evnotro.nickyjamnewsongs.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.evnotro.nickyjamnewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.evnotro.nickyjamnewsongs.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.evnotro.nickyjamnewsongs.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.evnotro.nickyjamnewsongs.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.evnotro.nickyjamnewsongs.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.evnotro.nickyjamnewsongs.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    /**
     * Unregisters first so no late broadcast touches cacheMap after it is set to null. The save
     * stores the map in the static table, and the listeners are detached so the stored map no
     * longer calls back into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCache();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Needs a non-null intent with an action. START and SET_ITEM do nothing beyond starting the
     * service. SAVE_CACHE and LOAD_CACHE fall back to the current file when no name is given; with
     * neither name, startSaver and startLoader ignore the empty string.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.evnotro.nickyjamnewsongs.AudioCache.action.START")) {
            //Nothing to do for this action.

        } else if (action.equals("com.evnotro.nickyjamnewsongs.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.FILENAME");
            if (file == null || file.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    file = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED, the save is skipped when no status changed since the last
            // completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.evnotro.nickyjamnewsongs.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) {
                saveFile(file);
            }
        } else if (action.equals("com.evnotro.nickyjamnewsongs.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.FILENAME");
            if (file == null || file.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    file = currentFilename;
                }
            }
            startLoader(file);
        } else if (action.equals("com.evnotro.nickyjamnewsongs.AudioCache.action.SET_ITEM")) {
            //Nothing to do for this action.
        } else if (action.equals("com.evnotro.nickyjamnewsongs.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.evnotro.nickyjamnewsongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.evnotro.nickyjamnewsongs.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.evnotro.nickyjamnewsongs.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.evnotro.nickyjamnewsongs.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind on later binds instead of onBind.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final void setStatus(String file, CacheItem.CacheState status) {
        // Status, progress and flag setters apply to the current map and do nothing after
        // onDestroy.
        if (cacheMap != null) {
            cacheMap.setState(file, status);
        }
    }

    @Override
    public final void setProgress(String file, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(file, progress);
        }
    }

    @Override
    public final void setFlag(String file, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(file, flag);
        }
    }

    /**
     * A download with no overwrite and no autoplay.
     */
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * A URI already pending returns true without starting again, so a duplicate's autoplay request
     * is dropped. If not overwriting and the cached file exists on disk, the item becomes READY
     * and ALREADY_IN_CACHE is broadcast; a cached entry whose file is gone is downloaded again. It
     * returns false for a null map, an empty URI, or when CacheSettings forbids caching.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String path = cacheMap.getFilePath(fromUri);
                if (new File(path).exists()) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.evnotro.nickyjamnewsongs.extra.FROM_URI", fromUri);
                    intent.putExtra("com.evnotro.nickyjamnewsongs.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (CacheSettings.canCacheAudio()) {
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

                // Creates the cache directory, if missing, before the downloader writes into it.
                File file = new File(cacheMap.getDirectory());
                file.mkdirs();

                String toFile = cacheMap.generateFileName(fromUri);
                cacheMap.setFilePath(fromUri, toFile);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.evnotro.nickyjamnewsongs.extra.FROM_URI", fromUri);
                intent.putExtra("com.evnotro.nickyjamnewsongs.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.evnotro.nickyjamnewsongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.evnotro.nickyjamnewsongs.extra.AUTOPLAY", autoplay);
                // Routes the answers: receivers compare this name with currentFilename to decide
                // between updating the map here and sending the result to the updater.
                intent.putExtra("com.evnotro.nickyjamnewsongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.evnotro.nickyjamnewsongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.evnotro.nickyjamnewsongs.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("com.evnotro.nickyjamnewsongs.extra.OVERWRITE", overwrite);
                // Asks the downloader to refuse text/html responses.
                ArrayList<String> blockedMimeTypes = new ArrayList<>();
                blockedMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.evnotro.nickyjamnewsongs.extra.UNACCEPTABLE_MIME_TYPES", blockedMimeTypes);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Counted and brought to the foreground before the downloader starts, so every
                // finishDownload pairs with an increment.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                addPendingDownload(fromUri);
                return true;
            }

        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the result returns as a downloader CANCELLED
     * broadcast handled above.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.evnotro.nickyjamnewsongs.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.evnotro.nickyjamnewsongs.extra.FROM_URI", fromUri);
                intent.putExtra("com.evnotro.nickyjamnewsongs.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.evnotro.nickyjamnewsongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when caching is disabled or the URI is not cached. With an existing file, true
     * means the asynchronous delete has started; the flag and READY state change only when it
     * succeeds. A missing file is just marked uncached at once, and an empty path returns true
     * with nothing changed.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return false;

        if (CacheSettings.canCacheAudio() && cacheMap.isCached(fromUri)) {
            final String path = cacheMap.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cacheMap.setFlag(fromUri, false);
                                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                }
                cacheMap.setFlag(fromUri, false);
                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * After onDestroy, returns an empty item instead of null.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    /**
     * Joins the map directory with the given name, or returns "" when there is no current map.
     */
    public final String getCachePath(String fileName) {
        if (cacheMap != null) {
            return new File(cacheMap.getDirectory(), fileName).getPath();
        }
        return "";
    }

    /**
     * Requires a non-null name. Files flagged not-found and the current file are skipped.
     * Otherwise the loader starts in merge mode; loadingFilename is not set, so the merge branches
     * of the loader receiver handle the answer.
     */
    public final void mergeAndDelete(String file) {
        if (file.length() <= 0) return;
        boolean notFound = false;
        if (file.length() > 0) {
            SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + file, false);
            }
        }
        if (notFound) return;

        if (!file.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.evnotro.nickyjamnewsongs.extra.FILENAME", file);
            intent.putExtra("com.evnotro.nickyjamnewsongs.extra.MERGE_AND_DELETE", true);
            startService(intent);

        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnotro.nickyjamnewsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.evnotro.nickyjamnewsongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnotro.nickyjamnewsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.evnotro.nickyjamnewsongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evnotro.nickyjamnewsongs.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.evnotro.nickyjamnewsongs.extra.FILE", file);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Same ERROR action as broadcastErrorMessage, but with an empty FILE and no ERROR_MESSAGE
     * extra.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evnotro.nickyjamnewsongs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnotro.nickyjamnewsongs.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.evnotro.nickyjamnewsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnotro.nickyjamnewsongs.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe: false for a null name or when nothing is pending.
     */
    final boolean isPending(String file) {
        return pendingDownloads != null && file != null && pendingDownloads.contains(file);
    }


}
