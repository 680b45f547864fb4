/*
 * Drives the setting of a track as ringtone, notification or alarm sound from the screen's context
 * menu, through the permission steps, and checks what SetRingtoneService reports. Each test uses a
 * new AppHost, mounted external storage and a settled screen with the shipped playlist, and it
 * listens for the service's RINGTONE_SET and ERROR broadcasts. Permission state is set through
 * Robolectric shadows: the WRITE_SETTINGS app-op is asked for first and then the external storage
 * permission. Menu groups 1, 2 and 3 pick ringtone, notification and alarm, and the item id is the
 * track index.
 */
package com.vallanor.bestnasheed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Prefix shared by the service's broadcast actions and intent extra names.
     */
    private static final String PREFIX = "com.vallanor.bestnasheed.SetRingtoneService.";

    private AppHost host;
    private Audio593398 screen;
    private List<Intent> results;

    @Before
    public void setUp() {
        host = new AppHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = Robolectric.buildActivity(Audio593398.class).setup().get();
        host.settle();
        results = host.listen(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid and package; MODE_ERRORED is used for the
     * case where access is not allowed.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Simulates picking a context menu entry by calling onContextItemSelected with a fake item
     * carrying the group and id.
     */
    private void choose(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /**
     * Presses a button on the latest support AlertDialog, the explanation shown before a
     * permission step, and then settles the host.
     */
    private void answerSupportDialog(int button) {
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(button).performClick();
        host.settle();
    }

    @Test
    public void eachSoundTypeBecomesTheDefault() {
        // With both permissions in place, each sound type changes its default URI to a different,
        // non-null one, and each attempt adds exactly one RINGTONE_SET broadcast, three in all.
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        int[][] choices = {{1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION},
                {3, RingtoneManager.TYPE_ALARM}};
        for (int[] choice : choices) {
            Uri before = RingtoneManager.getActualDefaultRingtoneUri(host.app, choice[1]);
            choose(choice[0], 0);
            host.settle();
            Uri after = RingtoneManager.getActualDefaultRingtoneUri(host.app, choice[1]);
            assertNotNull(after);
            org.junit.Assert.assertNotEquals(before, after);
            assertEquals(PREFIX + "RINGTONE_SET", results.get(results.size() - 1).getAction());
        }
        assertEquals(3, results.size());
    }

    @Test
    public void writeSettingsAccessIsAskedForFirst() {
        // Without WRITE_SETTINGS access, confirming the dialog opens the system write-settings
        // screen with request code 50. On return with result -1, which is RESULT_OK, and access
        // now allowed, storage is requested with code 2, the same as the chosen group.
        allowWriteSettings(false);
        shadowOf(host.app).denyPermissions(STORAGE);
        choose(2, 1);
        answerSupportDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, -1, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {STORAGE}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);

        // Declined: coming back from the settings screen does nothing more.
        allowWriteSettings(false);
        choose(3, 1);
        answerSupportDialog(DialogInterface.BUTTON_NEGATIVE);
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, -1, null);
        // An alarm request would have used code 3, so code 2 still being the last request shows
        // that none was made, and no service was started either.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void storagePermissionIsAskedForThenTheSoundIsSet() {
        allowWriteSettings(true);
        // The rationale flag makes the support dialog appear before the storage request;
        // confirming it requests storage with code 3, the alarm group.
        shadowOf(host.app).denyPermissions(STORAGE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(3, 1);
        answerSupportDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);

        shadowOf(host.app).grantPermissions(STORAGE);
        // Result 0 is PackageManager.PERMISSION_GRANTED. The grant starts SetRingtoneService with
        // the alarm type, and peekNextStartedService reads that intent without removing it.
        // Settling then runs the service and sets a default alarm URI.
        screen.onRequestPermissionsResult(3, new String[] {STORAGE}, new int[] {0});
        Intent start = shadowOf(host.app).peekNextStartedService();
        assertEquals(RingtoneManager.TYPE_ALARM, start.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertEquals(PREFIX + "RINGTONE_SET", results.get(0).getAction());
    }

    @Test
    public void theScreenRefusesWhatCannotBeASound() {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        choose(2, 3);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 0);
        assertEquals("This device cannot use a ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(3, 0);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aTrackThatCannotBeReadSendsErrorAndLeavesNoRow() {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.filename = "missing.wav";
        host.run(new Intent(host.app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", builder.build())
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        host.settle();
        assertEquals(PREFIX + "ERROR", results.get(0).getAction());
        assertEquals(0, shadowOf(host.app.getContentResolver()).getInsertStatements().size());
    }
}
