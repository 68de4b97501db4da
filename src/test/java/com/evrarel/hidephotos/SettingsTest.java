/*
 * Drives the hidden area's more-settings screen and both drawers through real clicks, with each
 * case starting from the launcher through TestApp. openMoreSettings moves from the gallery to the
 * hidden area and then to the more-settings row, in that order. It keeps that screen's
 * ActivityController in settings so a case can cycle its lifecycle. hiddenRow and installAppLock
 * prepare the database and package manager before that walk. Robolectric only records a started
 * activity, so each one is pulled from the shadow's queue and built by hand. TestApp.settle then
 * runs the looper, the background work and the services that the step started.
 */
package com.evrarel.hidephotos;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.evrarel.hidephotos.activity.AgentActivity;
import com.evrarel.hidephotos.activity.HideMainActivity;
import com.evrarel.hidephotos.activity.MainActivity;
import com.evrarel.hidephotos.basic.RI;
import com.evrarel.hidephotos.bean.MediaBean;
import com.evrarel.hidephotos.custom.ProgressDialog;
import com.evrarel.hidephotos.custom.RiskConfirmDialog;
import com.evrarel.hidephotos.database.service.MediaService;
import com.evrarel.hidephotos.drive.GoogleDriveSyncService;
import com.evrarel.lib_protect.AdvanceProtectActivity;
import com.evrarel.lib_protect.Utils;
import com.evrarel.libs_plugins.PluginUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hidden area's settings (protection, both backups) and the drawers' rows, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    /**
     * Set only by openMoreSettings and used to pause, stop or resume the more-settings screen; it
     * is null in any case that has not opened that screen first.
     */
    private ActivityController<AgentActivity> settings;

    @Before
    public void setUp() throws Exception {
        // Runs before each case, so no lock type, backup flag or database row from an earlier case
        // carries into this one.
        app = TestApp.setUp();
    }

    @Test
    public void protectionSwitchesToAppLockAndLeavesItOnlyWithItsPassword() throws Exception {
        installAppLock();
        AgentActivity more = openMoreSettings();
        more.findViewById(R.id.fragment_more_setting_lock).performClick();
        // The lock row only starts AdvanceProtectActivity; building it from the recorded intent
        // gives that screen the extras the app actually sent.
        Activity protect = Robolectric.buildActivity(AdvanceProtectActivity.class, shadowOf(more).getNextStartedActivity()).setup().get();
        RecyclerView types = (RecyclerView) protect.findViewById(android.R.id.list);

        types.getChildAt(1).performClick(); // no fingerprint sensor: the rows are None, App Lock
        // Type 2 is stored as soon as the App Lock row is chosen.
        assertEquals(2, Utils.getProtectType(app));
        // The more-settings screen is cycled through pause and resume before its current-lock
        // label is read, and the label must then name App Lock.
        settings.pause().resume();
        assertEquals(app.getString(R.string.title_protect_applock), text(more, R.id.fragment_more_setting_current_lock));

        // Leaving App Lock for None does not change the type by itself. It first sends
        // ACTION_CONFIRM_PASSWORD, the type stays 2 while that is unanswered, and it becomes 0
        // only when RESULT_OK comes back.
        types.getChildAt(0).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(protect).getNextStartedActivityForResult();
        assertEquals(PluginUtil.ACTION_CONFIRM_PASSWORD, ask.intent.getAction());
        assertEquals(2, Utils.getProtectType(app));
        shadowOf(protect).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertEquals(0, Utils.getProtectType(app));
    }

    @Test
    public void localBackupSwitchCopiesEveryHiddenFileOutAndDeletesTheCopiesAfterTheRiskDialog() throws Exception {
        // Starts with the backup off, so the first click turns it on.
        RI.putPreference(app, "pref_local_backup", false);
        MediaBean small = hiddenRow("a.jpg", -1);
        // The small row records its real byte length, because a size of -1 tells hiddenRow to use
        // it. The large row records 600L << 20 = 629,145,600 bytes (600 MiB), although its file
        // holds only a few bytes. Together they claim about 600 MiB, which is under the 1 GiB free
        // space that StandIns registers.
        MediaBean large = hiddenRow("b.jpg", 600L << 20);
        AgentActivity more = openMoreSettings();

        more.findViewById(R.id.fragment_more_setting_local_backup).performClick();
        // The progress dialog is already showing at the click, before any copy has run; settle
        // lets the copy finish and dismiss the dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        TestApp.settle(app);
        // The default is the opposite of the expected value, here and in the later preference
        // checks, so a preference that was never written fails.
        assertTrue(RI.getBooleanPreference(app, "pref_local_backup", false));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Each row's tempData copy must match its private file byte for byte, and this holds for
        // the large row even though its recorded size far exceeds its contents.
        for (MediaBean row : new MediaBean[]{small, large}) {
            assertArrayEquals(Files.readAllBytes(new File(RI.getInternalFilePath(app, row.fileEncrypt)).toPath()),
                    Files.readAllBytes(new File(row.tempData).toPath()));
        }

        // Turning the backup off goes through the risk dialog; only after it is confirmed and
        // settled is the preference false and are both copies gone.
        more.findViewById(R.id.fragment_more_setting_local_backup).performClick();
        confirmRisk();
        TestApp.settle(app);
        assertFalse(RI.getBooleanPreference(app, "pref_local_backup", true));
        assertFalse(new File(small.tempData).exists());
        assertFalse(new File(large.tempData).exists());
    }

    @Test
    public void localBackupThatDoesNotFitTurnsBackOffWithoutTheRiskDialog() throws Exception {
        RI.putPreference(app, "pref_local_backup", false);
        // 1L << 50 bytes is 1 PiB, far more than the 1 GiB free space that StandIns registers, so
        // this backup cannot fit.
        hiddenRow("a.jpg", 1L << 50);
        AgentActivity more = openMoreSettings();

        more.findViewById(R.id.fragment_more_setting_local_backup).performClick();
        TestApp.settle(app);
        // The shortage is reported as a toast, the preference stays false and the switch is
        // unchecked.
        assertEquals(app.getString(R.string.dialog_failed_not_enough_space), ShadowToast.getTextOfLatestToast());
        assertFalse(RI.getBooleanPreference(app, "pref_local_backup", true));
        assertFalse(((SwitchCompat) more.findViewById(R.id.fragment_more_setting_local_backup_switch)).isChecked());
        // Away and back: no backup is running, so no progress dialog comes back.
        settings.pause().stop().restart().resume();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cloudBackupSwitchConnectsAndStartsASyncThenTurnsOffAfterTheRiskDialog() throws Exception {
        AgentActivity more = openMoreSettings();

        more.findViewById(R.id.fragment_more_setting_internet_backup).performClick();
        // Only the main looper is idled here, not settle, because settle would take and run the
        // queued service; this way the sync service's start can still be read below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RI.getBooleanPreference(app, "pref_internet_backup", false));
        assertEquals(GoogleDriveSyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        more.findViewById(R.id.fragment_more_setting_internet_backup).performClick();
        // The second click leaves the preference true until the risk dialog is confirmed; after
        // that the email line shows the close-risk text.
        assertTrue(RI.getBooleanPreference(app, "pref_internet_backup", false));
        confirmRisk();
        assertFalse(RI.getBooleanPreference(app, "pref_internet_backup", true));
        assertEquals(app.getString(R.string.setting_backup_close_risk), text(more, R.id.fragment_more_setting_internet_backup_email));
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void drawerRowsSendTheirIntents() throws Exception {
        MainActivity main = TestApp.launch(app);
        assertRows(main, "https://fanpage.example/page-0000", false);
        // Row 4 opens AgentActivity with extra_fragment 3, and that screen shows the version v1.0;
        // row 5 carries 7. The default of 0 makes a missing extra fail.
        Intent about = clickRow(main, 4);
        assertEquals(3, about.getIntExtra("extra_fragment", 0));
        Activity aboutScreen = Robolectric.buildActivity(AgentActivity.class, about).setup().get();
        assertEquals("v1.0", text(aboutScreen, R.id.fragment_setting_about_version));
        assertEquals(7, clickRow(main, 5).getIntExtra("extra_fragment", 0));

        // With this package installed, the hidden drawer's fan-page row must switch to the
        // app-link form that is passed to assertRows below.
        installPackage("com.facebook.katana");
        HideMainActivity hidden = openHiddenArea(main);
        assertRows(hidden, "fb://facewebmodal/f?href=https://social.example/app-page", true);
        assertEquals(3, clickRow(hidden, 4).getIntExtra("extra_fragment", 0));
        assertEquals(7, clickRow(hidden, 5).getIntExtra("extra_fragment", 0));
        // clickRow sets RI.running to true before each click, and rows 4 and 5 leave it that way
        // even from the hidden area; only rows 0 to 3 clear it.
        assertTrue(RI.running);
    }

    /** Rows 0-3 leave the app; from the hidden area they first tell the re-lock counters so. */
    private void assertRows(Activity drawer, String fanPage, boolean marksExiting) {
        // In the gallery marksExiting is false, so every click must leave RI.running true; from
        // the hidden area, each of rows 0 to 3 must clear it.
        assertEquals("market://details?id=" + app.getPackageName(), clickRow(drawer, 0).getDataString());
        assertEquals(marksExiting, !RI.running);
        // Rows 1 and 2 go through a chooser, so the mail and share intents themselves are read
        // from its EXTRA_INTENT.
        Intent mail = clickRow(drawer, 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@vendor.example", mail.getDataString());
        assertEquals(marksExiting, !RI.running);
        Intent share = clickRow(drawer, 2).getParcelableExtra(Intent.EXTRA_INTENT);
        // The expected share text is the formatted message with the app name and version 1.0
        // filled in.
        assertEquals(app.getString(R.string.domo_share_message, "Hide Photos", "1.0", app.getPackageName(), "Hide Photos"),
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(marksExiting, !RI.running);
        assertEquals(fanPage, clickRow(drawer, 3).getDataString());
        assertEquals(marksExiting, !RI.running);
    }

    private Intent clickRow(Activity drawer, int position) {
        // Set before the click, so the caller's check of RI.running reflects this click only.
        RI.running = true;
        RecyclerView rows = (RecyclerView) drawer.findViewById(R.id.activity_setting_left_recyclerview);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The intent is removed from the queue, so the next clickRow reads the intent of its own
        // click.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Long press on the gallery's toolbar (no protection set) opens the hidden area. */
    private HideMainActivity openHiddenArea(MainActivity main) throws Exception {
        main.toolbar.performLongClick();
        HideMainActivity hidden = Robolectric.buildActivity(HideMainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Settles so that whatever the hidden area starts when it is created has finished before
        // the caller looks at it.
        TestApp.settle(app);
        return hidden;
    }

    /** The hidden drawer's "more settings" row. */
    private AgentActivity openMoreSettings() throws Exception {
        // A fresh gallery is launched each time, so the screens run gallery, then hidden area,
        // then more settings.
        HideMainActivity hidden = openHiddenArea(TestApp.launch(app));
        hidden.findViewById(R.id.activity_setting_left_more_setting_layout).performClick();
        // The controller is stored before get(), so a case can later cycle this same screen.
        settings = Robolectric.buildActivity(AgentActivity.class, shadowOf(hidden).getNextStartedActivity()).setup();
        TestApp.settle(app);
        return settings.get();
    }

    private static void confirmRisk() {
        Dialog risk = ShadowDialog.getLatestDialog();
        // Fails unless the newest dialog is a RiskConfirmDialog that is showing; clicking its off
        // button confirms turning the backup off.
        assertTrue(risk instanceof RiskConfirmDialog && risk.isShowing());
        risk.findViewById(R.id.custom_risk_confirm_off).performClick();
    }

    /** A hidden item as the hide task leaves it: its private file and its row (size as recorded). */
    private MediaBean hiddenRow(String name, long size) throws Exception {
        // The contents carry the item's name, so each private file differs and a copy swapped
        // between rows fails the byte comparison.
        byte[] bytes = ("bytes of " + name).getBytes();
        File privateFile = new File(app.getFilesDir(), "private-" + name);
        Files.write(privateFile.toPath(), bytes);
        MediaBean row = new MediaBean();
        // This is the shared-storage path the item is recorded as coming from; no file is created
        // there.
        row.data = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name).getAbsolutePath();
        // Only the file name is stored; the local backup case turns it back into a path with
        // RI.getInternalFilePath.
        row.fileEncrypt = privateFile.getName();
        // A negative size uses the real length, for example 14 bytes for "bytes of a.jpg".
        row.size = size < 0 ? bytes.length : size;
        row.displayName = name;
        row.mimeType = "image/jpeg";
        row.bucketPath = new File(row.data).getParent();
        row.bucketDisplayName = "Camera";
        // The row goes in through MediaService, the same way the app's own code adds it.
        new MediaService().addMedia(row);
        return row;
    }

    /** The app-lock app, installed with a password set (it answers the confirm action). */
    private void installAppLock() {
        PackageInfo info = installPackage(PluginUtil.APP_LOCK_PACKAGE);
        ResolveInfo confirm = new ResolveInfo();
        confirm.activityInfo = new ActivityInfo();
        confirm.activityInfo.packageName = info.packageName;
        confirm.activityInfo.name = "ConfirmPassword";
        confirm.activityInfo.applicationInfo = info.applicationInfo;
        // The resolve info is registered for the confirm action limited to the app-lock package,
        // so that intent resolves to "ConfirmPassword".
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(PluginUtil.ACTION_CONFIRM_PASSWORD).setPackage(info.packageName), confirm);
    }

    private PackageInfo installPackage(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.enabled = true;
        // The package shows up to the app as installed; the hidden-area case relies on this to
        // pick the fan page's app-link form.
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
