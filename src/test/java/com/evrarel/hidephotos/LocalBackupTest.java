/*
 * Checks that hidden items come back from the backup copies kept beside the originals. setUp
 * writes three media files and hides them through OperationService's task queue. It then mimics a
 * reinstall by wiping the database, private files, preferences and storage grants, so each test
 * starts from external storage alone. The tests launch the app and check the rebuilt rows and
 * private copies and the message shown. They also check the refusal when storage reports no free
 * space, and that backups are rewritten once the local-backup preference is switched back on.
 */
package com.evrarel.hidephotos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.evrarel.hidephotos.activity.HideMainActivity;
import com.evrarel.hidephotos.activity.MainActivity;
import com.evrarel.hidephotos.basic.RI;
import com.evrarel.hidephotos.bean.MediaBean;
import com.evrarel.hidephotos.bean.MediaBucketBean;
import com.evrarel.hidephotos.bean.TaskBean;
import com.evrarel.hidephotos.database.DoDB;
import com.evrarel.hidephotos.database.service.MediaService;
import com.evrarel.hidephotos.database.service.TaskService;
import com.evrarel.hidephotos.service.OperationService;
import com.evrarel.hidephotos.utils.SystemMediaUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Hidden items come back from their public backup copies after the app's data is lost. */
@RunWith(RobolectricTestRunner.class)
public class LocalBackupTest {

    private Application app;
    /**
     * Original bytes keyed by absolute path, the same form as MediaBean.data, so each row can be
     * matched to its expected content.
     */
    private final Map<String, byte[]> originals = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        app = TestApp.setUp();
        File root = Environment.getExternalStorageDirectory();
        originals.put(new File(root, "DCIM/Camera/a.jpg").getAbsolutePath(), "first photo bytes".getBytes());
        originals.put(new File(root, "DCIM/Camera/b.jpg").getAbsolutePath(), "second photo bytes".getBytes());
        originals.put(new File(root, "Movies/c.mp4").getAbsolutePath(), "a video's bytes".getBytes());
        for (Map.Entry<String, byte[]> e : originals.entrySet()) {
            new File(e.getKey()).getParentFile().mkdirs();
            Files.write(new File(e.getKey()).toPath(), e.getValue());
        }
        // The app is launched before hiding. After hideAll and reinstall, only the public backup
        // copies remain for the tests.
        TestApp.launch(app);
        hideAll();
        reinstall();
    }

    @Test
    public void reinstallRestoresTheHiddenItemsFromTheirBackups() throws Exception {
        // The restore is checked once the hidden area has opened and settled.
        HideMainActivity hidden = openHiddenArea(TestApp.launch(app));

        ArrayList<MediaBean> rows = new MediaService().queryMedia(null);
        assertEquals(3, rows.size());
        for (MediaBean row : rows) {
            // Each restored row's private file, named by fileEncrypt, must hold the bytes of the
            // original at row.data.
            assertArrayEquals(originals.get(row.data),
                    Files.readAllBytes(new File(app.getFilesDir(), row.fileEncrypt).toPath()));
        }
        // The message's count argument is the string "3", one per restored item. The running text
        // must be hidden once the restore is done.
        assertEquals(app.getString(R.string.toast_local_backup_found_data, "3"), dialogMessage());
        assertEquals(View.GONE, hidden.localRestoreRunningText.getVisibility());
    }

    @Test
    public void tooLittleSpaceRestoresNothingAndSaysSo() throws Exception {
        // Registers external storage with 1 << 18 blocks but zero free and available blocks, so
        // any space check finds no room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 18, 0, 0);
        HideMainActivity hidden = openHiddenArea(TestApp.launch(app));

        assertEquals(0, new MediaService().countMedia(null));
        assertEquals(app.getString(R.string.local_backup_not_enough_space), dialogMessage());
        assertEquals(View.GONE, hidden.localRestoreRunningText.getVisibility());
    }

    @Test
    public void backupCopiesComeBackAtAStartAfterTheLocalBackupSwitchIsOnAgain() throws Exception {
        // With the switch off, a launch leaves the backups as they are. Deleting each tempData
        // then removes every backup copy.
        RI.putPreference(app, "pref_local_backup", false);
        TestApp.launch(app);
        ArrayList<MediaBean> rows = new MediaService().queryMedia(null);
        assertEquals(3, rows.size());
        for (MediaBean row : rows) assertTrue(new File(row.tempData).delete());

        RI.putPreference(app, "pref_local_backup", true);
        // After the switch is back on, one launch must rewrite every tempData with the original
        // bytes.
        TestApp.launch(app);
        for (MediaBean row : rows) {
            assertArrayEquals(originals.get(row.data), Files.readAllBytes(new File(row.tempData).toPath()));
        }
    }

    /** Hides every original through the task queue that OperationService runs. */
    private void hideAll() throws Exception {
        ArrayList<TaskBean> tasks = new ArrayList<>();
        // Creates one hide task for each media item in every bucket found. setUp's three files
        // make 3.
        for (MediaBucketBean bucket : SystemMediaUtil.getInstance().queryMediaBuckets(app, null)) {
            for (MediaBean media : bucket.media_list) {
                tasks.add(TaskBean.createFromMedia(app, media, "hide"));
            }
        }
        assertEquals(3, tasks.size());
        assertTrue(new TaskService().insertTasks(tasks));
        // The group key names the hide task group for the service to run.
        app.startService(new Intent(app, OperationService.class).putExtra("intent_group_key", "hide"));
        // The service's worker copies on the pool and drops the group's tasks when all went well.
        for (int i = 0; i < 100 && !new TaskService().queryTasks(null).isEmpty(); i++) {
            TestApp.settle(app);
        }
        // The wait allows at most 100 settles. After it, all 3 items must be in the media table
        // and no original may remain.
        assertEquals(3, new MediaService().countMedia(null));
        for (String path : originals.keySet()) {
            assertFalse(new File(path).exists());
        }
    }

    /** What a reinstall leaves: external storage only; no database, private files, preferences or grants. */
    private void reinstall() throws Exception {
        TestApp.settle(app);
        // Pending work settles first. The database is then closed so deleteDatabase can remove its
        // file.
        DoDB.getInstance(app).close();
        assertTrue(app.deleteDatabase("evrarel_hide_media.db"));
        for (File f : app.getFilesDir().listFiles()) {
            assertTrue(f.delete());
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // Storage grants are revoked too, since a fresh install has none.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A new reference from TestApp.setUp replaces the field for the tests.
        app = TestApp.setUp();
    }

    /** Long press on the gallery's toolbar (no protection set) opens the hidden area. */
    private HideMainActivity openHiddenArea(MainActivity main) throws Exception {
        main.toolbar.performLongClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        HideMainActivity hidden = Robolectric.buildActivity(HideMainActivity.class, intent).setup().get();
        TestApp.settle(app);
        return hidden;
    }

    private String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reads the latest dialog's body text from android.R.id.message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
