/*
 * Two threads share the state here: onStartCommand runs on the main thread and records which uris
 * are pending and when they were cancelled, while onHandleIntent runs queued requests one at a
 * time on the worker thread and reads those cancel times between chunks. A request is checked,
 * connected, filtered by status and MIME type, then copied in 8 KB chunks with throttled progress
 * broadcasts. Every outcome is sent through reply, so receivers can always match it to its request
 * by FROM_URI or TO_PATH. When a request ends, its uri's pending and cancel entries are cleared.
 */
package com.evnotro.nickyjamnewsongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per request, in the order received, over HTTP into TO_PATH, and reports
 * through local broadcasts (category DEFAULT) that echo FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME. An existing TO_PATH is replaced only when OVERWRITE is set. A response
 * whose MIME type is listed in UNACCEPTABLE_MIME_TYPES is refused. A partial file is deleted.
 *
 * The CANCEL action (FROM_URI, TIMESTAMP) cancels the download of that uri that is waiting or
 * running if it was requested no later than TIMESTAMP; with no such download it answers
 * CANCELLED at once.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.evnotro.nickyjamnewsongs.FileDownloader.action.CANCEL";
    /**
     * Each broadcast action is this prefix plus the state name, e.g. "...broadcast.PROGRESS".
     */
    private static final String BROADCAST = "com.evnotro.nickyjamnewsongs.FileDownloader.broadcast.";
    private static final String EXTRA = "com.evnotro.nickyjamnewsongs.extra.";
    /**
     * Minimum gap between PROGRESS broadcasts, so fast downloads do not flood receivers.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * FROM_URI of every download received and not finished.
     */
    private final Set<String> pending = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * FROM_URI -> TIMESTAMP of its latest cancel request.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread, so a cancel is recorded while a download runs on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // A cancel counts only for a uri received and not finished; otherwise there is
                // nothing to stop, so CANCELLED is answered at once.
                if (uri != null && pending.contains(uri)) {
                    // With no TIMESTAMP the cancel takes the current time, so it covers every
                    // request for this uri already received.
                    cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
                } else {
                    send(reply("CANCELLED", intent));
                }
            } else if (uri != null) {
                // Added before the request is queued, so a cancel that arrives while it waits
                // still finds it.
                pending.add(uri);
            }
        }
        // Cancel intents are queued too, which keeps the start ids counted; onHandleIntent skips
        // them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        try {
            download(intent, uri);
        } finally {
            // Clearing both entries makes a later cancel answer at once, and keeps an old cancel
            // time from matching requests received after this one ends.
            if (uri != null) {
                pending.remove(uri);
                cancelTimes.remove(uri);
            }
        }
    }

    private void download(Intent request, String uri) {
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        if (uri == null || uri.length() == 0 || toPath == null || toPath.length() == 0) {
            sendError(request, getString(R.string.download_error, String.valueOf(uri)));
            return;
        }
        // Checked before connecting, so a request cancelled while it waited opens no connection.
        if (isCancelled(request, uri)) {
            send(reply("CANCELLED", request));
            return;
        }
        File target = new File(toPath);
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            sendError(request, getString(R.string.download_error_file_exists, toPath));
            return;
        }

        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // A connect over 15 s or a stalled read over 30 s throws IOException and ends in
            // ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(request, getString(R.string.download_error_http, code));
                return;
            }
            String mimeType = connection.getContentType();
            // "Audio/MPEG; charset=x" becomes "audio/mpeg"; a missing header gives "", which only
            // an empty list entry matches.
            mimeType = mimeType != null ? mimeType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null) {
                for (String type : refused) {
                    if (type.trim().toLowerCase(Locale.US).equals(mimeType)) {
                        sendError(request, getString(R.string.download_error_mime_type, mimeType));
                        return;
                    }
                }
            }

            send(reply("DOWNLOADING", request));
            // getContentLength is -1 when the size is unknown, so TOTAL_BYTES is then 0.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS broadcast.
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                // Checked before each write; the stream is closed before the partial file is
                // deleted.
                if (isCancelled(request, uri)) {
                    out.close();
                    // Nulling out keeps the catch block from closing and deleting again.
                    out = null;
                    target.delete();
                    send(reply("CANCELLED", request));
                    return;
                }
                out.write(buffer, 0, count);
                done += count;
                long now = System.currentTimeMillis();
                if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgressTime = now;
                    Intent progress = reply("PROGRESS", request);
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    send(progress);
                }
            }
            out.close();
            // With out null, the catch block no longer deletes the finished file.
            out = null;

            Intent downloaded = reply("DOWNLOADED", request);
            // AUTOPLAY and the autoplay PendingIntent are passed through unchanged for the
            // receiver of DOWNLOADED.
            downloaded.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
            }
            send(downloaded);
        } catch (IOException e) {
            // out is set only once the target was opened, so a failure before that (e.g. a refused
            // connection) leaves an existing TO_PATH file in place.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {

                }
                target.delete();
            }
            sendError(request, getString(R.string.download_error, e.toString()));
        } finally {
            if (connection != null) {
                // Runs on every return path, including the early error returns inside the try.
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request, String uri) {
        Long cancelTime = cancelTimes.get(uri);
        // A request without TIMESTAMP reads as 0, so any cancel covers it; e.g. request 1000 and
        // cancel 1500 cancels it, request 2000 does not.
        return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    /**
     * The echoed extras come from the request, so they are null exactly where the request had
     * none.
     */
    private Intent reply(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void sendError(Intent request, String message) {
        Intent error = reply("ERROR", request);
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(error);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
