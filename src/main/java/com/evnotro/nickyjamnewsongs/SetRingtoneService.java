/*
 * Handles one ringtone request per intent on the IntentService worker thread. onHandleIntent
 * unpacks the item, asset folder and type. setRingtone checks them and picks the media-store path
 * (Android 10 and later) or the file path. copy streams the bytes into the output it is given. A
 * bad type, an unusable item, an I/O error or a runtime exception all become a false result, and
 * onHandleIntent sends a single local broadcast for the request either way.
 */
package com.evnotro.nickyjamnewsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone (RINGTONE_TYPE 1), notification sound (2) or alarm sound (4).
 * The track (an asset of the AUDIO_FOLDER, or a remote file fetched over HTTP) is copied to the
 * shared Ringtones / Notifications / Alarms folder (Environment.getExternalStoragePublicDirectory;
 * from Android 10 on, the media store's RELATIVE_PATH of that name), added to
 * MediaStore.Audio.Media with the matching IS_* flag and made the default with RingtoneManager.
 * Then it sends the local broadcast RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.evnotro.nickyjamnewsongs.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.evnotro.nickyjamnewsongs.SetRingtoneService.AUDIO_FOLDER";
    /**
     * Holds a RingtoneManager TYPE_* value; any other value, or a missing one (read as -1), makes
     * the request fail.
     */
    private static final String EXTRA_RINGTONE_TYPE = "com.evnotro.nickyjamnewsongs.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Both results carry only CATEGORY_DEFAULT and no extras, so a receiver learns success or
     * failure but not which track or type.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.evnotro.nickyjamnewsongs.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.evnotro.nickyjamnewsongs.SetRingtoneService.ERROR";

    /**
     * Applies separately to connecting and to each read of a remote track, 15 seconds each.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        if (intent != null) {
            try {
                set = setRingtone(intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                        intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                        intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1));
            } catch (IOException | RuntimeException e) {
                // Runtime exceptions are caught as well, so a failure inside the content resolver
                // or while reading the parcel still ends in the ERROR broadcast.
                set = false;
            }
        }
        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        // The type is checked first, so an invalid type fails before the item is examined.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                return false;
        }
        // A live stream has no file to copy.
        if (item == null || item.uri == null || item.type.isLiveStream()) {
            return false;
        }
        // The last path segment names the saved file; for example, a uri ending in songs/track.mp3
        // gives track.mp3, and a uri with no path gives null.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && !item.title.isEmpty() ? item.title : fileName);
        // The MIME type comes from the extension only: .wav in any case gives audio/x-wav, and
        // every other name, for example .ogg, is labelled audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, fileName.toLowerCase().endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
        // Exactly one of the three IS_* flags is true, the one matching the requested type.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE.equals(flag));
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION.equals(flag));
        values.put(MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_ALARM.equals(flag));
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Shared storage belongs to the media store: it makes the file in the folder and the
            // track is written through the new row.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            // The row exists before any bytes are written, and its uri is the target of the output
            // stream.
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            try {
                copy(item, folder, getContentResolver().openOutputStream(uri));
            } catch (IOException e) {
                // A failed copy removes the half-written row, so no broken entry is left, then
                // rethrows so the request ends in ERROR.
                getContentResolver().delete(uri, null, null);
                throw e;
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // Creates the public folder if it is missing; a failed mkdirs ends the request with
            // false.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            // An existing file with the same name is truncated and overwritten.
            File file = new File(dir, fileName);
            try {
                copy(item, folder, new FileOutputStream(file));
            } catch (IOException e) {
                // A failed copy deletes the partial file before rethrowing.
                file.delete();
                throw e;
            }
            // A row left by an earlier copy of the same file is replaced.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
                    new String[]{file.getAbsolutePath()});
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // Read after copy has closed the stream, so it is the full written length.
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            uri = getContentResolver().insert(table, values);
            if (uri == null) {
                return false;
            }
        }
        // Both paths reach here with the content uri of the new row, which becomes the system
        // default for the requested type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /** Copies the asset folder/uri, or the remote file at uri, to out, and closes out. */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            // Assets are opened relative to folder when one is given, so folder songs and uri
            // a.mp3 open songs/a.mp3; otherwise uri is the asset path itself.
            if (item.isAsset()) {
                in = getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // getResponseCode connects and reads the status; any status other than 200, for
                // example 206 or 304, fails the copy.
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + status + " for " + item.uri);
                }
                in = connection.getInputStream();
            }
            // Copies in 8 KB chunks; read returns -1 only at end of stream, and a count of 0
            // writes nothing.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // out is closed even when the copy fails, so the caller deletes the file or row only
            // after the stream is released; the input and the connection are closed here as well.
            out.close();
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
