package com.evnotro.nickyjamnewsongs;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache of one cache file: a CacheItem per track uri. Every method takes the map's lock,
 * so the main thread and the cache services can share a map. Listeners are called after the lock
 * is released.
 */
public class AudioCacheMap {

    public interface MapDeleteListener {
        void onDeleted(String file, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Folder of the cached audio files, shared by every map. AudioCacheService sets it in onCreate
     * (a map has no Context).
     */
    static volatile String directory = "";

    /**
     * Told when the map deletes a file it no longer refers to.
     */
    public volatile MapDeleteListener deleteListener;
    /**
     * Told of every change to an entry, with the entry's state.
     */
    public volatile AudioCacheListener.AudioCacheStatusListener statusListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    /**
     * A copy of the entry, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Creates the entry when needed.
     */
    public void setState(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = items.get(uri);
            if (item != null && item.state == state) return;
            itemFor(uri).state = state;
        }
        notifyChanged(uri, state);
    }

    public void setFlag(String uri, boolean cached) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = items.get(uri);
            if (item != null && item.cached == cached) return;
            item = itemFor(uri);
            item.cached = cached;
            state = item.state;
        }
        notifyChanged(uri, state);
    }

    public void setProgress(String uri, int progress) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = items.get(uri);
            if (item != null && item.progress == progress) return;
            item = itemFor(uri);
            item.progress = progress;
            state = item.state;
        }
        notifyChanged(uri, state);
    }

    /**
     * Absolute path of the entry's file in getDirectory(), or "" when it has none.
     */
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        if (item == null || item.fileName.length() == 0) return "";
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * Only the name of the path is kept: cached files live in getDirectory(). A file the entry
     * named before is deleted.
     */
    public void setFilePath(String uri, String path) {
        String name = new File(path).getName();
        String oldName;
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = itemFor(uri);
            oldName = item.fileName;
            if (name.equals(oldName)) return;
            item.fileName = name;
            state = item.state;
        }
        deleteFile(uri, oldName);
        notifyChanged(uri, state);
    }

    /**
     * A name for the uri's file that no entry uses and no file in getDirectory() has: the last
     * segment of the uri, with -1, -2... before its extension when taken.
     */
    public synchronized String generateFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (name.replace(".", "").length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int i = 1; isTaken(candidate); i++) {
            candidate = base + "-" + i + extension;
        }
        return candidate;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Entries of other win, being the newer. One without a file keeps this map's file; when both
     * name different files, this map's file is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                theirs.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        Map<String, String> dropped = new LinkedHashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem mine = items.put(entry.getKey(), item);
                if (mine == null || mine.fileName.length() == 0) continue;
                if (item.fileName.length() == 0) {
                    item.fileName = mine.fileName;
                    item.cached = mine.cached;
                } else if (!item.fileName.equals(mine.fileName)) {
                    dropped.put(entry.getKey(), mine.fileName);
                }
            }
        }
        for (Map.Entry<String, String> entry : dropped.entrySet()) {
            deleteFile(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Written as one JSON object: uri -> {state, fileName, cached, progress}.
     */
    public void writeTo(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("state", item.state.name())
                        .put("fileName", item.fileName)
                        .put("cached", item.cached)
                        .put("progress", item.progress));
            }
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public static AudioCacheMap readFrom(File file) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
            item.fileName = entry.optString("fileName", "");
            item.cached = entry.optBoolean("cached");
            item.progress = entry.optInt("progress");
            map.items.put(uri, item);
        }
        return map;
    }

    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private boolean isTaken(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) return true;
        }
        return new File(getDirectory(), name).exists();
    }

    private void deleteFile(String uri, String name) {
        if (name == null || name.length() == 0) return;
        File file = new File(getDirectory(), name);
        if (file.exists()) {
            boolean success = file.delete();
            MapDeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(uri, file.getPath(), success);
            }
        }
    }

    private void notifyChanged(String uri, CacheItem.CacheState state) {
        AudioCacheListener.AudioCacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.fileName = item.fileName;
        copy.cached = item.cached;
        copy.progress = item.progress;
        return copy;
    }
}
