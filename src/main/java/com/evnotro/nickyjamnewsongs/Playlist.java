package com.evnotro.nickyjamnewsongs;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current-track cursor, a repeat mode and a play order.
 * <p>The items keep the order of the screen's arrays (rows and indexes refer to it). The play
 * order is a permutation of the indexes: identity until shuffle() reorders it, as a SHUFFLE order
 * set on the field alone does when first followed. previous() and next() follow it while the
 * order is SHUFFLE, and the items' order while it is SEQUENTIAL.</p>
 * <p>Two playlists are the same playlist (isSameAs) when they have the same id, e.g.
 * "Audio275751/playlist_759887_679314_275751"; the folder of the asset files is the part of the
 * id before the first '/'.</p>
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum PlaylistOrigin { AUTOMATIC }

    /**
     * Why the cursor moves on: MANUAL for the user's next, AUTOMATIC when a track has ended.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    private static final Random RANDOM = new Random();

    public String id;
    public String name;
    /** Asset sub-folder: an asset track is the asset folder + "/" + uri. */
    public String folder;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** State of the service when the playlist was handed over. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Metadata the PlaylistManagers carry over when a playlist is expanded.
    public String title;
    public String subtitle;
    public String description;
    public String artwork;
    public String version;
    public String source;
    public String category;
    public String folderName;
    public String sourcePath;
    public String ownerId;
    public String parentId;
    public String imageUrl;
    public String author;
    public String link;
    public String sourceExt;
    public String sourceFolder;
    public String sourceKind;
    public String mediaPath;
    public String mediaType;
    public String tags;

    private final List<AudioItem> items;
    /** Indexes of items in the order shuffle() gave them. */
    private final List<Integer> playOrder = new ArrayList<Integer>();
    private boolean shuffled;
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = new ArrayList<AudioItem>(items);
        for (int i = 0; i < this.items.size(); i++) {
            playOrder.add(i);
        }
        if (id != null) {
            int slash = id.indexOf('/');
            folder = slash >= 0 ? id.substring(0, slash) : id;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The item at index, or null for an index out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Index of the current track, -1 if none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range leaves no current track (-1).
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Index of the first item that matches item, -1 if none.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the first item with this uri, -1 if none.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Key under which the audio cache keeps the playback position of the track at index: its
     * uri (null for an index out of range).
     */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves the cursor to the previous track of the play order. From the first track, ALL_TRACKS
     * and ONE_TRACK go to the last one and OFF stays (returns false). With no current track, it
     * goes to the first one.
     *
     * @return false if the cursor did not move.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = positionOf(currentIndex);
        if (position == -1) {
            position = 0;
        } else if (position > 0) {
            position--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS || repeatMode == RepeatMode.ONE_TRACK) {
            position = items.size() - 1;
        } else {
            return false;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves the cursor to the next track of the play order. ONE_TRACK keeps the current track
     * when mode is AUTOMATIC (the track is played again) and moves on when it is MANUAL. After the
     * last track, ALL_TRACKS and ONE_TRACK go back to the first one and OFF stays (returns false,
     * so playback stops). With no current track, it goes to the first one.
     *
     * @return false if there is no track to play next.
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS && repeatMode != RepeatMode.ONE_TRACK) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Gives the tracks a new random play order that starts with the current track, so the whole
     * list plays after it.
     */
    public void shuffle() {
        shuffled = true;
        Collections.shuffle(playOrder, RANDOM);
        if (isValidIndex(currentIndex)) {
            playOrder.remove(Integer.valueOf(currentIndex));
            playOrder.add(0, currentIndex);
        }
    }

    // Position of index in the play order followed now, -1 for no track.
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return order == PlaylistOrder.SHUFFLE ? shuffledOrder().indexOf(index) : index;
    }

    private int indexAt(int position) {
        return order == PlaylistOrder.SHUFFLE ? shuffledOrder().get(position) : position;
    }

    // The play order, shuffled first if shuffle() has not run (an expanded or loaded playlist).
    private List<Integer> shuffledOrder() {
        if (!shuffled) {
            shuffle();
        }
        return playOrder;
    }

    /**
     * Same playlist: same id (not necessarily the same object). False for null.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * Same playlist with the same tracks in the same order. False for null.
     */
    public boolean contentEquals(Playlist other) {
        if (other == this) {
            return true;
        }
        if (!isSameAs(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called once before the comparisons of a playlist hand-over; nothing is cached between
     * comparisons, so there is nothing to prepare.
     */
    public static void prepareComparison() {
    }

    /**
     * True when other plays the same tracks in the same play order (always for the same object),
     * so a shuffle of this one need not be repeated on it.
     */
    public boolean hasSameItems(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(playOrder.get(i)).matches(other.items.get(other.playOrder.get(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A playlist is expandable (loaded and expanded by its PlaylistManager rather than built from
     * the arrays) when one of its track types is "m3u".
     */
    public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
        for (String type : context.getResources().getStringArray(trackTypesArrayRes)) {
            if (AudioItem.TrackType.fromWord(type) == AudioItem.TrackType.M3U) {
                return true;
            }
        }
        return false;
    }

    private static String at(String[] array, int index) {
        return array != null && index < array.length ? array[index] : null;
    }

    /**
     * Builds a playlist from a screen's four parallel arrays (files, titles, descriptions, track
     * types), or an empty seed playlist that a PlaylistManager expands.
     */
    public static class PlaylistBuilder {
        public String id;
        public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        /**
         * Adds one track per entry of the files array.
         */
        public PlaylistBuilder fromResources(Context context, int filesArrayRes, int titlesArrayRes,
                int descriptionsArrayRes, int typesArrayRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesArrayRes);
            String[] titles = resources.getStringArray(titlesArrayRes);
            String[] descriptions = resources.getStringArray(descriptionsArrayRes);
            String[] types = resources.getStringArray(typesArrayRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.fromWord(at(types, i))));
            }
            return this;
        }

        /**
         * A SHUFFLE order gets a shuffled play order at once.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(id, null, items);
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            if (order == PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Expands a playlist on a PlaylistManager's worker thread: each "m3u" entry is fetched over
     * HTTP and replaced by the tracks it lists ("remote" tracks titled by their #EXTINF lines);
     * the other entries are kept as they are. The expanded playlist keeps the parent's id.
     * cancel() may be called from any thread.
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLIS = 15000;

        public String title;
        public String subtitle;
        public String description;
        public String artwork;
        public String version;
        public String source;
        public String category;
        public String folderName;
        public String sourcePath;
        public String ownerId;
        public String parentId;
        public String imageUrl;
        public String author;
        public String link;
        public String sourceExt;
        public String sourceFolder;
        public String sourceKind;
        public String folder;
        public String mediaPath;
        public String mediaType;
        public String tags;

        private final String id;
        private final String name;
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean finished;
        private volatile HttpURLConnection connection;
        private volatile Playlist playlist;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Does the expansion (blocking); build() then gives the result.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            try {
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromWord(at(trackTypes, i));
                    if (type == AudioItem.TrackType.M3U) {
                        items.addAll(fetch(files[i], at(descriptions, i)));
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
                if (!cancelled) {
                    playlist = newPlaylist(items);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                running = false;
                finished = true;
            }
            return this;
        }

        /**
         * The expanded playlist, or null if expanding failed, was cancelled or has not run.
         */
        public Playlist build() {
            return playlist;
        }

        public void cancel() {
            cancelled = true;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Created but not started yet.
         */
        public boolean isPending() {
            return !running && !finished;
        }

        private List<AudioItem> fetch(String url, String entryDescription) throws IOException {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            connection = http;
            try {
                http.setConnectTimeout(TIMEOUT_MILLIS);
                http.setReadTimeout(TIMEOUT_MILLIS);
                int code = http.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                List<AudioItem> items = new ArrayList<AudioItem>();
                BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
                try {
                    String trackTitle = null;
                    String line;
                    while ((line = reader.readLine()) != null && !cancelled) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            trackTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            String trackUri = new URL(new URL(url), line).toString();
                            items.add(new AudioItem(trackUri, trackTitle, entryDescription, AudioItem.TrackType.REMOTE));
                            trackTitle = null;
                        }
                    }
                } finally {
                    reader.close();
                }
                return items;
            } finally {
                connection = null;
                http.disconnect();
            }
        }

        private Playlist newPlaylist(List<AudioItem> items) {
            Playlist result = new Playlist(id, name, items);
            if (folder != null) {
                result.folder = folder;
            }
            result.title = title;
            result.subtitle = subtitle;
            result.description = description;
            result.artwork = artwork;
            result.version = version;
            result.source = source;
            result.category = category;
            result.folderName = folderName;
            result.sourcePath = sourcePath;
            result.ownerId = ownerId;
            result.parentId = parentId;
            result.imageUrl = imageUrl;
            result.author = author;
            result.link = link;
            result.sourceExt = sourceExt;
            result.sourceFolder = sourceFolder;
            result.sourceKind = sourceKind;
            result.mediaPath = mediaPath;
            result.mediaType = mediaType;
            result.tags = tags;
            return result;
        }
    }

    /**
     * Saves a playlist as JSON in a file of the app's files directory, or loads one from it.
     * One instance per load or save; cancelState may be set from another thread and stops a
     * load (a save runs to its end).
     */
    public static class PlaylistFile {

        public enum CancelState { NONE, CANCELLED }

        public volatile CancelState cancelState = CancelState.NONE;
        /** Modification time of the file loaded or saved (ms since the epoch). */
        public volatile long timestamp;

        private final Playlist playlist;
        private volatile Playlist loaded;
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean failed;

        /** For loading. */
        public PlaylistFile() {
            this(null);
        }

        /** For saving playlist. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads and parses the file. A cancelled load returns early (isCancelled()).
         *
         * @throws java.io.FileNotFoundException if there is no such file.
         * @throws IOException if it can't be read or is no playlist.
         */
        public void load(Context context, String fileName) throws IOException {
            loading = true;
            failed = true;
            try {
                InputStream in = context.openFileInput(fileName);
                timestamp = context.getFileStreamPath(fileName).lastModified();
                StringBuilder text = new StringBuilder();
                Reader reader = new InputStreamReader(in, "UTF-8");
                try {
                    char[] buffer = new char[4096];
                    int count;
                    while ((count = reader.read(buffer)) != -1 && !isCancelled()) {
                        text.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
                if (isCancelled()) {
                    return;
                }
                try {
                    loaded = fromJson(new JSONObject(text.toString()));
                } catch (JSONException | IllegalArgumentException e) {
                    throw new IOException("Not a playlist: " + fileName, e);
                }
                failed = false;
            } finally {
                loading = false;
            }
        }

        /**
         * The playlist read by load, or null.
         */
        public Playlist toPlaylist(Context context) {
            return loaded;
        }

        /**
         * Writes the playlist, replacing the file.
         */
        public void save(Context context, String fileName) throws IOException {
            saving = true;
            failed = true;
            try {
                byte[] bytes;
                try {
                    bytes = toJson(playlist).toString().getBytes("UTF-8");
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                timestamp = context.getFileStreamPath(fileName).lastModified();
                failed = false;
            } finally {
                saving = false;
            }
        }

        public boolean isCancelled() {
            return cancelState == CancelState.CANCELLED;
        }

        /**
         * The last load or save did not finish (it threw or was cancelled).
         */
        public boolean hasFailed() {
            return failed;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("order", playlist.order != null ? playlist.order.name() : null);
            json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
            json.put("playbackState", playlist.playbackState != null ? playlist.playbackState.name() : null);
            json.put("currentIndex", playlist.currentIndex);
            json.put("title", playlist.title);
            json.put("subtitle", playlist.subtitle);
            json.put("description", playlist.description);
            json.put("artwork", playlist.artwork);
            json.put("version", playlist.version);
            json.put("source", playlist.source);
            json.put("category", playlist.category);
            json.put("folderName", playlist.folderName);
            json.put("sourcePath", playlist.sourcePath);
            json.put("ownerId", playlist.ownerId);
            json.put("parentId", playlist.parentId);
            json.put("imageUrl", playlist.imageUrl);
            json.put("author", playlist.author);
            json.put("link", playlist.link);
            json.put("sourceExt", playlist.sourceExt);
            json.put("sourceFolder", playlist.sourceFolder);
            json.put("sourceKind", playlist.sourceKind);
            json.put("mediaPath", playlist.mediaPath);
            json.put("mediaType", playlist.mediaType);
            json.put("tags", playlist.tags);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("album", item.album);
                track.put("artist", item.artist);
                track.put("year", item.year);
                track.put("genre", item.genre);
                track.put("type", item.type != null ? item.type.name() : null);
                items.put(track);
            }
            json.put("items", items);
            json.put("playOrder", new JSONArray(playlist.playOrder));
            return json;
        }

        // Missing keys read as null; valueOf throws IllegalArgumentException for unknown names.
        private static Playlist fromJson(JSONObject json) throws JSONException {
            List<AudioItem> items = new ArrayList<AudioItem>();
            JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                String type = text(track, "type");
                AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"),
                        type != null ? AudioItem.TrackType.valueOf(type) : null);
                item.album = text(track, "album");
                item.artist = text(track, "artist");
                item.year = text(track, "year");
                item.genre = text(track, "genre");
                items.add(item);
            }
            Playlist playlist = new Playlist(text(json, "id"), text(json, "name"), items);
            playlist.folder = text(json, "folder");
            String order = text(json, "order");
            if (order != null) {
                playlist.order = PlaylistOrder.valueOf(order);
            }
            String repeatMode = text(json, "repeatMode");
            if (repeatMode != null) {
                playlist.repeatMode = RepeatMode.valueOf(repeatMode);
            }
            String playbackState = text(json, "playbackState");
            playlist.playbackState = playbackState != null ? AudioService.PlaybackState.valueOf(playbackState) : null;
            JSONArray playOrder = json.optJSONArray("playOrder");
            if (playOrder != null && playOrder.length() == items.size()) {
                for (int i = 0; i < items.size(); i++) {
                    playlist.playOrder.set(i, playOrder.getInt(i));
                }
            }
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            playlist.title = text(json, "title");
            playlist.subtitle = text(json, "subtitle");
            playlist.description = text(json, "description");
            playlist.artwork = text(json, "artwork");
            playlist.version = text(json, "version");
            playlist.source = text(json, "source");
            playlist.category = text(json, "category");
            playlist.folderName = text(json, "folderName");
            playlist.sourcePath = text(json, "sourcePath");
            playlist.ownerId = text(json, "ownerId");
            playlist.parentId = text(json, "parentId");
            playlist.imageUrl = text(json, "imageUrl");
            playlist.author = text(json, "author");
            playlist.link = text(json, "link");
            playlist.sourceExt = text(json, "sourceExt");
            playlist.sourceFolder = text(json, "sourceFolder");
            playlist.sourceKind = text(json, "sourceKind");
            playlist.mediaPath = text(json, "mediaPath");
            playlist.mediaType = text(json, "mediaType");
            playlist.tags = text(json, "tags");
            return playlist;
        }

        private static String text(JSONObject json, String key) {
            return json.has(key) ? json.optString(key) : null;
        }
    }
}
