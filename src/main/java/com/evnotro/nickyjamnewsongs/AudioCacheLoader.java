/*
 * Runs on the IntentService worker thread, one request at a time, so reading and parsing the file
 * stays off the main thread. The outcome is carried in the broadcast action's suffix, and the file
 * name is echoed so the receiver can match the reply to its request.
 */
package com.evnotro.nickyjamnewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new map, registers it with AudioCacheService.putCache, and
 * answers LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String file = intent.getStringExtra("com.evnotro.nickyjamnewsongs.extra.FILENAME");
        String result;
        // A null or empty name is treated like a missing file and gives FILE_NOT_FOUND without
        // touching the disk.
        File path = file != null && file.length() > 0 ? getFileStreamPath(file) : null;
        if (path == null || !path.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCache(file, AudioCacheMap.readFrom(path));
                result = "LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // An unreadable file, bad JSON or a state name unknown to CacheState.valueOf gives
                // ERROR, and nothing is registered with putCache.
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.evnotro.nickyjamnewsongs.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evnotro.nickyjamnewsongs.extra.FILENAME", file);
        // An absent flag is echoed as false.
        broadcast.putExtra("com.evnotro.nickyjamnewsongs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.evnotro.nickyjamnewsongs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
