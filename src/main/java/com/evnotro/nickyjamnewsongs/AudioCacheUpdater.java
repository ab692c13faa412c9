/*
 * Marks one track as downloaded in a cache file and reports the outcome. It uses the in-memory map
 * registered for the file name, or else the copy read from disk. It sets the key's path, flag and
 * DOWNLOADED state, then writes the map back. Every handled intent ends in one local broadcast,
 * whose action suffix tells the receivers what happened.
 */
package com.evnotro.nickyjamnewsongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file read from disk) and writes that file. Answers SAVED (with PATH,
 * AUTOPLAY and AUTOPLAY_INTENT echoed), CANCELLED (no such cache any more) or ERROR, with KEY.
 * Started with startForegroundService, so it goes to the foreground as soon as it is created.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.evnotro.nickyjamnewsongs.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon after
        // starting, so this runs in onCreate before any intent is handled.
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.status_updating_audio_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null
                || !"com.evnotro.nickyjamnewsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String file = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // Built before the work so that KEY rides along whatever the outcome; its action is set
        // only at the end, once the result is known.
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCache(file);
            File stored = getFileStreamPath(file);
            // The registered map wins over the file; with neither, map stays null and the answer
            // is CANCELLED.
            if (map == null && stored.exists()) {
                map = AudioCacheMap.readFrom(stored);
            }
            if (map == null) {
                result = "CANCELLED";
            } else {
                // All three updates come before writeTo, so the saved file holds path, flag and
                // DOWNLOADED state together.
                map.setFilePath(key, path);
                map.setFlag(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                map.writeTo(stored);
                result = "SAVED";
                // Reached only after writeTo succeeds, so PATH and the autoplay extras appear on
                // SAVED only.
                broadcast.putExtra(EXTRA + "PATH", path);
                broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
                PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
                if (autoplayIntent != null) {
                    broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
                }
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // Failures in reading, updating or writing all give ERROR, still broadcast with KEY.
            result = "ERROR";
        }
        broadcast.setAction("com.evnotro.nickyjamnewsongs.AudioCacheUpdater.broadcast." + result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
