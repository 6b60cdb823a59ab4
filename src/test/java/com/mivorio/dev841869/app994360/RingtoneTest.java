/*
 * Uses a row's context menu on the section screens to set its track as the ringtone, notification
 * sound or alarm, and follows the request through the permission dialogs to SetRingtoneService.
 * Menu group 1 sets the ringtone, 2 the notification sound and 3 the alarm. setUp mounts storage,
 * grants the storage permission and registers a local receiver that collects every RINGTONE_SET
 * and ERROR broadcast into outcomes. Tests then check the default sound URI, the media store row
 * it points to and that row's bytes against the asset or the downloaded file; refusals are read
 * from toasts, and failed attempts leave no media store entry.
 */
package com.mivorio.dev841869.app994360;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a row's track as ringtone, notification sound or alarm from the row context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix shared by the service's broadcast actions and its intent extras.
     */
    private static final String SERVICE = "com.mivorio.dev841869.app994360.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every RINGTONE_SET or ERROR broadcast the service sends, in the order received.
     */
    private final List<Intent> outcomes = new ArrayList<>();
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        // Each test starts with mounted storage and the storage permission granted; tests that
        // need otherwise change these themselves.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.app.grantPermissions(STORAGE);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // An intent filter matches only when it contains every category the broadcast carries, so
        // the default category is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                outcomes.add(intent);
            }
        }, filter);
    }

    @Test
    public void setsEachSoundFromAssetAndRemoteFile() throws Exception {
        Activity screen = host.launch(Audio551942.class).get();
        // Row 0 with group 1 sets Soft Chime, an asset, as the ringtone.
        pick(screen, 0, 1);  // Soft Chime, an asset
        assertSound(RingtoneManager.TYPE_RINGTONE, "Soft Chime", asset("Audio551942/soft_chime.wav"));
        pick(screen, 1, 2);  // Rain Loop, a remote file
        assertSound(RingtoneManager.TYPE_NOTIFICATION, "Rain Loop", remote("rain_loop.wav"));
        // The other screen hands over the folder of its managed playlist.
        pick(host.launch(Audio551939.class).get(), 0, 3);
        assertSound(RingtoneManager.TYPE_ALARM, "Morning Bell", asset("Audio551939/morning_bell.wav"));
        assertEquals(3, outcomes.size());
        for (Intent outcome : outcomes)
            assertEquals(SERVICE + "RINGTONE_SET", outcome.getAction());
    }

    @Test
    public void asksForWriteSettingsThenStoragePermission() throws Exception {
        host.app.denyPermissions(STORAGE);
        Audio551942 screen = host.launch(Audio551942.class).get();
        ShadowActivity shadow = shadowOf(screen);
        // Both the storage permission and the write-settings op are denied, so a pick first asks
        // for write settings.
        setCanWrite(false);

        // Declining drops the choice: a later grant from the settings screen sets nothing.
        pick(screen, 0, 1);
        // Cancelling drops the pending choice: a later result under request code 50 requests no
        // permission and sets nothing.
        press(permissionDialog(R.string.write_settings_permission_request), DialogInterface.BUTTON_NEGATIVE);
        setCanWrite(true);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadow.getLastRequestedPermission());

        // Granting returns under code 50 and goes on to the storage permission.
        setCanWrite(false);
        pick(screen, 1, 2);
        press(permissionDialog(R.string.write_settings_permission_request), DialogInterface.BUTTON_POSITIVE);
        // Agreeing opens the write-settings screen for this package under request code 50.
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        setCanWrite(true);
        // Returning from settings with the op allowed goes on to request the storage permission
        // under code 2, and nothing is broadcast yet.
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        assertEquals(2, request.requestCode);
        assertTrue(outcomes.isEmpty());

        host.app.grantPermissions(STORAGE);
        // Granting the permission starts the service, which sets only the chosen notification
        // sound and leaves the ringtone unset.
        screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertSound(RingtoneManager.TYPE_NOTIFICATION, "Rain Loop", remote("rain_loop.wav"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refusesLiveStreamMissingStorageAndRingtoneWithoutPhone() {
        Activity screen = host.launch(Audio551942.class).get();
        // Row 3 is the live stream, which is refused with a toast before any service starts.
        pick(screen, 3, 2);
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());

        // With storage removed the pick is refused by a toast; storage is mounted again for the
        // steps that follow.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(screen, 0, 3);
        assertEquals("Unable to set the alarm sound: no external storage is available.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A menu opened before the phone went away still holds the ringtone entry; a new one lacks it.
        ContextMenuBuilder menu = menu(screen, 0);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(menu(screen, 0), 1));
        // Choosing the stale ringtone entry is still refused, because the phone check also happens
        // on selection.
        screen.onContextItemSelected(item(menu, 1));
        host.settle();
        assertEquals("A ringtone cannot be set on a device without a phone.", ShadowToast.getTextOfLatestToast());

        assertTrue(outcomes.isEmpty());
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM})
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    @Test
    public void storageRationaleLeadsToRequestAndDenialSetsNothing() {
        host.app.denyPermissions(STORAGE);
        // With a rationale due, the storage dialog appears first; agreeing to it requests the
        // permission under code 3.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        Audio551942 screen = host.launch(Audio551942.class).get();
        pick(screen, 0, 3);
        press(permissionDialog(R.string.file_save_permission_request), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // A denied request starts no service and leaves the alarm unset.
        assertNull(host.app.getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void missingTrackSendsErrorAndLeavesNoEntry() {
        // Each case pairs a track that cannot be read, one remote and one asset, with the error
        // message expected for its sound type.
        String[][] cases = {
                {"http://localhost:8089/missing", "remote", "Unable to set the ringtone."},
                {"absent.wav", "asset", "Unable to set the alarm sound."}};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < cases.length; i++) {
            Intent intent = new Intent(app, SetRingtoneService.class);
            intent.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem(cases[i][0], "Gone", "", cases[i][1]));
            intent.putExtra(SERVICE + "AUDIO_FOLDER", "Audio551942");
            intent.putExtra(SERVICE + "RINGTONE_TYPE", types[i]);
            // Runs the service directly, bypassing the screen and its permission flow.
            host.run(intent);
            Intent outcome = outcomes.get(i);
            assertEquals(SERVICE + "ERROR", outcome.getAction());
            assertEquals(cases[i][2], outcome.getStringExtra(SERVICE + "ERROR_MESSAGE"));
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // Failed attempts leave no row in the external audio media store.
            assertEquals(0, rows.getCount());
        }
    }

    /** Opens the row's context menu the way a long press fills it. */
    private static ContextMenuBuilder menu(Activity screen, int row) {
        // Scrolling to the row and idling binds its view holder, which must exist before the row
        // can fill a menu.
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        Host.idle();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * Returns the first item in the group, or null when the menu has no such group, as with the
     * ringtone entry on a device without a phone.
     */
    private static MenuItem item(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    private void pick(Activity screen, int row, int group) {
        screen.onContextItemSelected(item(menu(screen, row), group));
        host.settle();
    }

    /** Presses a dialog button; the dialog hands the click to its listener through the looper. */
    private static void press(AlertDialog dialog, int button) {
        // The click reaches the dialog's listener only after the looper runs, hence the idle.
        dialog.getButton(button).performClick();
        Host.idle();
    }

    private static AlertDialog permissionDialog(int message) {
        // Checks that the latest dialog is showing the expected message with OK and Cancel buttons
        // before returning it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        return dialog;
    }

    private void setCanWrite(boolean allowed) {
        // Setting the write-settings app op is what Settings.System.canWrite reports; the
        // assertion confirms the change took effect.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(allowed, Settings.System.canWrite(app));
    }

    /** The default sound of the type is a media store entry holding the track's bytes. */
    private void assertSound(int type, String title, byte[] track) throws Exception {
        // The default URI must lead to a media store row with the track's title, and opening it
        // must give back exactly the track's bytes.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(title, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
        }
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(track, in.readAllBytes());
        }
    }

    private byte[] asset(String path) throws Exception {
        try (InputStream in = app.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    private static byte[] remote(String name) throws Exception {
        // Downloads the file the service fetches, to compare it with the stored copy.
        try (InputStream in = new URL("http://localhost:8089/audio/" + name).openStream()) {
            return in.readAllBytes();
        }
    }
}
