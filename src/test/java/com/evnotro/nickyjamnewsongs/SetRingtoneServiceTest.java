/*
 * Runs SetRingtoneService directly, with no screen: setAs builds the intent with the item, folder
 * and type extras, calls onHandleIntent on a created service on the test thread, then idles the
 * main looper so LocalBroadcastManager delivers what the service sent. Results are read back
 * through RingtoneManager's default URI for the type, the media-store row it points to (relative
 * path, title and the three type flags), the file at the row's DATA path, and the list of received
 * actions. A MediaServer started from stubs/media serves the remote case and is stopped in
 * tearDown.
 */
package com.evnotro.nickyjamnewsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.evnotro.nickyjamnewsongs.stubs.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.evnotro.nickyjamnewsongs.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private MediaServer server;

    @Before
    public void setUp() {
        // A fresh LocalBroadcastManager, so receivers left by other tests' screens hear nothing.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The folder names the asset directory that holds the item; the live-stream case passes null
     * for it.
     */
    private void setAs(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Calling onHandleIntent directly makes the service's work finish before setAs returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager hands broadcasts to the main looper, so they only reach broadcasts
        // once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] bytes(InputStream in) throws Exception {
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    /** The media-store row of the track set as the given type, and checks its file's content. */
    private ContentValues setRow(int type, byte[] expected) throws Exception {
        // The default must point into the external audio media store, not to a file path or to
        // another collection.
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertTrue(String.valueOf(set),
                set.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + "/"));
        ContentValues row = new ContentValues();
        Cursor cursor = app.getContentResolver().query(set, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        // Copies the whole row so that callers can check any column by name.
        DatabaseUtils.cursorRowToContentValues(cursor, row);
        cursor.close();
        // The file on disk behind the row must hold exactly the expected bytes.
        assertArrayEquals(expected, Files.readAllBytes(new File(row.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
        return row;
    }

    @Test
    public void assetTrackBecomesRingtoneNotificationAndAlarm() throws Exception {
        byte[] track = bytes(app.getAssets().open("Audio275751/track1.wav"));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            // Each type gets a new item from the same asset, so each loop iteration adds a
            // separate media-store row.
            AudioItem item = new AudioItem("track1.wav", "Track one", null, AudioItem.TrackType.ASSET);

            setAs(item, "Audio275751", types[i]);

            ContentValues row = setRow(types[i], track);
            // Each type's file is stored under its own standard directory, such as the ringtones
            // directory for a ringtone.
            assertEquals(dirs[i] + "/", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals("Track one", row.getAsString(MediaStore.MediaColumns.TITLE));
            for (String flag : flags) {
                // Only the flag of the type being set is "1"; the other two are "0".
                assertEquals(flag, flag.equals(flags[i]) ? "1" : "0", row.getAsString(flag));
            }
            // One RINGTONE_SET per type, in order.
            assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(i));
        }
    }

    @Test
    public void remoteFileIsDownloadedAndSet() throws Exception {
        server = new MediaServer(0, new File("stubs/media"));
        server.start();
        // The URL is built from the port the server reports, so the download goes to the stub.
        AudioItem item = new AudioItem("http://127.0.0.1:" + server.getPort() + "/remote2.wav", "Remote", null,
                AudioItem.TrackType.REMOTE);

        setAs(item, "Audio275751", RingtoneManager.TYPE_NOTIFICATION);

        // The stored file must match the stub file byte for byte.
        setRow(RingtoneManager.TYPE_NOTIFICATION, Files.readAllBytes(new File("stubs/media/remote2.wav").toPath()));
        assertEquals(List.of(PREFIX + "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void missingTrackOrLiveStreamSendsError() {
        // A missing asset and a live stream each end in ERROR, and neither sets an alarm.
        setAs(new AudioItem("nothing.wav", "None", null, AudioItem.TrackType.ASSET), "Audio275751",
                RingtoneManager.TYPE_ALARM);
        setAs(new AudioItem("http://127.0.0.1:1/live", "Live", null, AudioItem.TrackType.LIVE_STREAM), null,
                RingtoneManager.TYPE_ALARM);

        assertEquals(List.of(PREFIX + "ERROR", PREFIX + "ERROR"), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        // No media-store row was left behind by either failure.
        assertEquals(0, rows.getCount());
        rows.close();
    }
}
