/*
 * Tests the set-as-sound flow of one parameterized screen from end to end, where context groups 1,
 * 2 and 3 from a row's menu pick ringtone, notification or alarm. Each test fakes the system side
 * (the write-settings app-op, granted storage, the permission result Activity routes, dialog
 * button clicks) and calls host.run() after each answer so the screen's follow-up work finishes
 * before asserting. The @Before method registers a receiver that records every RINGTONE_SET and
 * ERROR action into broadcasts, so tests can count outcomes. Success is checked through
 * RingtoneManager's default URI for the group's type, whose media-store title and bytes must match
 * the asset track of the chosen row.
 */
package com.evnotro.nickyjamnewsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Set as ringtone / notification / alarm sound (context groups 1, 2, 3) through each screen: the
 * context menu, the write-settings and storage permission steps, then SetRingtoneService started
 * by the screen and run by the host.
 */
public class ScreenRingtoneTest extends ScreenHarness {

    /**
     * The only permission the screen is expected to request; answerStorageRequest compares the
     * request with exactly this one-element array.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Actions and extras are this prefix plus a suffix, such as PREFIX + "ERROR";
     * SetRingtoneServiceTest spells them the same way.
     */
    private static final String PREFIX = "com.evnotro.nickyjamnewsongs.SetRingtoneService.";
    /** The sound type that each context group sets, by group. */
    private static final int[] TYPE = {0, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};
    /**
     * Indexed by group like TYPE, with slot 0 unused so that a group number indexes it directly;
     * group 2, for example, gives the notification_sound name that assertToast formats into a
     * message.
     */
    private static final int[] TYPE_NAME = {0, R.string.ringtone, R.string.notification_sound, R.string.alarm_sound};

    /**
     * Actions in arrival order; tests compare whole lists, so an extra or duplicate broadcast
     * fails them.
     */
    private final List<String> broadcasts = new ArrayList<>();

    public ScreenRingtoneTest(String screen) {
        super(screen);
    }

    @Before
    public void listenToTheService() {
        // A device's shared storage is mounted; Robolectric starts with it removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both outcomes go through one filter; CATEGORY_DEFAULT is added because an intent only
        // matches if every category it carries is in the filter.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * MODE_ERRORED rather than the default mode makes the screen see write-settings as refused,
     * which sends it to the write-settings dialog.
     */
    private void canWriteSettings(boolean allowed) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * With the permission already granted, the screen has no storage request to make and goes
     * straight on.
     */
    private void grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
    }

    /** Checks that the screen asked for the storage permission for group, then answers. */
    private void answerStorageRequest(int group, boolean granted) {
        // The request code must equal the group, which shows the screen carries the chosen sound
        // type through the permission round trip.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(group, request.requestCode);
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        // The grant is recorded before the result arrives, so any permission check the screen
        // makes on the result sees it granted.
        if (granted) {
            grantStorage();
        }
        deliverStorageResult(group, granted);
    }

    /** Delivers a permission result as the system does (which also ends the pending request). */
    private void deliverStorageResult(int requestCode, boolean granted) {
        // The names and results extras are the form the system uses for a requestPermissions
        // answer, one entry per requested permission.
        Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Activity routes a result whose who-string is "@android:requestPermissions:" to
        // onRequestPermissionsResult, so this reaches the screen's own handler.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"),
                ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, result), ClassParameter.from(String.class, "test"));
        // The screen's reaction, such as starting the service or showing a toast, only takes
        // effect once the host has run.
        host.run();
    }

    /** The shown permission dialog, after checking its message. */
    private AlertDialog dialog(int message) {
        // Fails with a cast error if the latest dialog is not an AlertDialog, and fails the
        // assertion if it has already been dismissed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private void press(AlertDialog dialog, int button) {
        // The click only queues the button's effect; host.run() lets the dialog close and the flow
        // go on.
        dialog.getButton(button).performClick();
        host.run();
    }

    /**
     * Null until something has set a default of that type; the tests check null first so that a
     * later non-null value proves this flow set it.
     */
    private Uri sound(int group) {
        return RingtoneManager.getActualDefaultRingtoneUri(activity, TYPE[group]);
    }

    /** The sound of group is the asset track of row: its title and bytes, read back. */
    private void assertSetTo(int group, int row) throws Exception {
        // The message names the group so that a failure shows which of the three types was not
        // set.
        Uri uri = sound(group);
        assertNotNull("group " + group, uri);
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.TITLE},
                null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The media-store title must be the row's title from the screen's titles array.
            assertEquals(array("titles")[row], cursor.getString(0));
        }
        // The bytes behind the URI must equal the asset file under the screen's folder, so the
        // file was copied in full.
        try (InputStream set = activity.getContentResolver().openInputStream(uri);
                InputStream asset = activity.getAssets().open(screen + "/" + array("files")[row])) {
            assertArrayEquals(asset.readAllBytes(), set.readAllBytes());
        }
    }

    private void assertToast(int message, int group) {
        // Group 0 selects a message without an argument; otherwise the sound's name fills it, so
        // group 3 formats alarm_sound into the message.
        String expected = group == 0 ? activity.getString(message)
                : activity.getString(message, activity.getString(TYPE_NAME[group]));
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    private boolean rowMenuHas(int position, int group) {
        // Builds a fresh menu from the row's view, so the result reflects the screen's state at
        // the moment of the call.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu.findGroupIndex(group) >= 0;
    }

    @Test
    public void eachTypeIsSetFromAnAssetTrack() throws Exception {
        // Storage is granted up front, so no permission request interrupts the loop.
        grantStorage();
        for (int group = 1; group <= 3; group++) {
            assertNull(sound(group));
            // group % 2 picks rows 1, 0, 1 for groups 1, 2, 3, so both rows are used and each type
            // is set from a different row than the one before.
            selectFromRowMenu(group % 2, group);
            assertSetTo(group, group % 2);
        }
        // Exactly three successes and no toast: no group showed an error.
        assertEquals(Collections.nCopies(3, PREFIX + "RINGTONE_SET"), broadcasts);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aLiveStreamIsRefusedBeforeTheService() {
        grantStorage();
        ((RecyclerView) activity.findViewById(R.id.recycler)).scrollToPosition(3);
        host.run();
        // For every type the screen refuses with a toast naming that type, no sound is set, and
        // the service never broadcasts.
        for (int group = 1; group <= 3; group++) {
            selectFromRowMenu(3, group);
            assertToast(R.string.unable_to_set_live_stream, group);
            assertNull(sound(group));
        }
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void storagePermissionDeniedSetsNothingThenGrantedSets() throws Exception {
        // Without storage granted, the screen requests it with request code 3, the alarm group.
        selectFromRowMenu(0, 3);
        answerStorageRequest(3, false);
        assertNull(sound(3));
        assertTrue(broadcasts.isEmpty());

        // A second try from row 1 after the denial is granted and sets row 1, not the row of the
        // denied request.
        selectFromRowMenu(1, 3);
        answerStorageRequest(3, true);
        assertSetTo(3, 1);
    }

    @Test
    public void storageRationaleAsksFirst() throws Exception {
        // When the rationale should be shown, the screen shows its own dialog first and requests
        // nothing until the positive button is pressed.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        selectFromRowMenu(0, 2);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        press(dialog(R.string.file_save_permission_request), DialogInterface.BUTTON_NEGATIVE);
        // Pressing the negative button drops the request entirely.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        selectFromRowMenu(1, 2);
        press(dialog(R.string.file_save_permission_request), DialogInterface.BUTTON_POSITIVE);
        answerStorageRequest(2, true);
        assertSetTo(2, 1);
    }

    @Test
    public void writeSettingsScreenComesFirstAndTheFlowResumesAfterIt() throws Exception {
        // Write-settings starts refused and storage is granted, so the write-settings dialog is
        // the only step in the way.
        canWriteSettings(false);
        grantStorage();
        // The first round keeps write-settings refused and must set nothing; the second allows it
        // and must set the ringtone.
        for (boolean allowed : new boolean[] {false, true}) {
            selectFromRowMenu(0, 1);
            press(dialog(R.string.write_settings_permission_request), DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
            // The screen is expected to start the settings screen with request code 50 and its own
            // package as the data URI.
            assertEquals(50, settings.requestCode);
            canWriteSettings(allowed);
            // The settings screen answers RESULT_CANCELED on back; the screen asks canWrite again.
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            host.run();
            // Whether a ringtone exists afterwards matches whether the app-op was allowed, even
            // though the result code is always RESULT_CANCELED.
            assertEquals(allowed, sound(1) != null);
        }
        assertSetTo(1, 0);
        // One success in total: the refused round sent no broadcast at all.
        assertEquals(List.of(PREFIX + "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void writeSettingsDialogCancelledAsksNothing() {
        // After the write-settings dialog is cancelled, neither the settings screen nor the
        // storage request may follow.
        canWriteSettings(false);
        selectFromRowMenu(0, 2);
        press(dialog(R.string.write_settings_permission_request), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void noExternalStorageShowsItsToast() {
        grantStorage();
        // Storage is granted first and the media removed afterwards, so the toast comes from the
        // screen's own storage-state check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        selectFromRowMenu(0, 2);
        assertToast(R.string.unable_to_set_no_external_storage, 2);
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void withoutAPhoneNoRingtone() {
        // Storage is not granted, so this selection leaves a ringtone request waiting on the
        // permission answer.
        selectFromRowMenu(0, 1);
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone, the row menu loses the ringtone group but keeps the notification group.
        assertFalse(rowMenuHas(0, 1));
        assertTrue(rowMenuHas(0, 2));
        // A ringtone request that was waiting on the storage permission meets the phone check.
        answerStorageRequest(1, true);
        // The wifi toast takes no argument, which is why group 0 is passed.
        assertToast(R.string.unable_to_set_ringtone_on_wifi, 0);
        assertNull(sound(1));
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void noPlaylistOrNoItemShowTheirToasts() {
        selectFromRowMenu(0, 2);
        // The playlist is saved and restored so that only this one permission answer sees it
        // missing.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        ReflectionHelpers.setField(activity, "playlist", null);
        answerStorageRequest(2, true);
        assertToast(R.string.error_no_playlist, 0);
        ReflectionHelpers.setField(activity, "playlist", playlist);

        // A grant with no request waiting (the pending track was cleared) finds no item.
        deliverStorageResult(2, true);
        // The first answer already ended the pending request, so a second grant has nothing to act
        // on and shows the no-item toast.
        assertToast(R.string.error_could_not_get_selected_item, 0);
        assertTrue(broadcasts.isEmpty());
    }
}
