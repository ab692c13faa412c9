package com.evnotro.nickyjamnewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app file of that
 * name, and answers SAVED, CANCELLED (no map is registered any more) or ERROR, with FILENAME.
 * Started with startForegroundService, so it goes to the foreground as soon as it is created.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.status_updating_audio_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String file = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.FILENAME");
        String result;
        AudioCacheMap map = AudioCacheService.getCache(file);
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                map.writeTo(getFileStreamPath(file));
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.evnotro.nickyjamnewsongs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evnotro.nickyjamnewsongs.extra.FILENAME", file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
