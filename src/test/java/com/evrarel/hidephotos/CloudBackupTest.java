package com.evrarel.hidephotos;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.widget.TextView;

import com.evrarel.hidephotos.activity.AgentActivity;
import com.evrarel.hidephotos.activity.HideMainActivity;
import com.evrarel.hidephotos.bean.MediaBean;
import com.evrarel.hidephotos.custom.TaskFinishDialog;
import com.evrarel.hidephotos.database.DoDB;
import com.evrarel.hidephotos.database.service.MediaService;
import com.evrarel.hidephotos.drive.listener.sync.SyncListener;
import com.evrarel.hidephotos.drive.listener.sync.SyncListenerManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cloud backup from the hidden area through the Google Drive stand-in: upload, delete, restore. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {

    @Rule
    public TemporaryFolder drive = new TemporaryFolder();

    private Application app;
    /**
     * Controller of the activity most recently built by next; openHiddenArea copies it into
     * hiddenArea.
     */
    private ActivityController<? extends Activity> lastStarted;
    /**
     * Kept so later steps can pause and resume the hidden area around the screens that cover it.
     */
    private ActivityController<? extends Activity> hiddenArea;
    /**
     * Counts finished passes: it starts at zero, each onSyncFinished adds a permit and each
     * awaitPass takes one.
     */
    private final Semaphore passes = new Semaphore(0);
    private final SyncListener passListener = new SyncListener() {
        @Override
        public void onSyncStarted() {
        }

        @Override
        public void onSyncFinished(boolean hasSyncedSomething) {
            passes.release();
        }
    };

    @Before
    public void setUp() throws Exception {
        app = TestApp.setUp();
        // Set before any screen starts, so every drive access in the test goes to this test's
        // folder.
        System.setProperty("drive.standin.dir", drive.getRoot().getAbsolutePath());
        SyncListenerManager.getInstance().addListener(passListener);
    }

    @After
    public void tearDown() {
        // The listener manager is a singleton shared across tests. Removing the listener keeps
        // this semaphore from counting passes that later tests start.
        SyncListenerManager.getInstance().removeListener(passListener);
        System.clearProperty("drive.standin.dir");
    }

    @Test
    public void hiddenItemsGoUpWhenCloudBackupTurnsOnAndADeletedOneLeavesTheDrive() throws Exception {
        write("DCIM/Camera/a.jpg", "first photo");
        write("DCIM/Camera/b.jpg", "second photo");
        HideMainActivity hidden = openHiddenArea();
        hideFirstAlbum(hidden);
        // Backup stays off until the test turns it on, even with items hidden.
        assertEquals("Off", cloudRow(hidden));

        turnCloudBackupOn(hidden);

        Map<String, JSONObject> files = driveFiles();
        // Two photos were hidden, so there must be exactly one drive file for each.
        assertEquals(2, files.size());
        for (MediaBean row : new MediaService().queryMedia(null)) {
            // Drive titles join a row's fileEncrypt and pathEncrypt with the separator string;
            // every hidden row must have a file under that title.
            JSONObject file = files.get(row.fileEncrypt + "#tyujnb#" + row.pathEncrypt);
            assertNotNull(row.displayName, file);
            // Each row keeps the drive resource id of its upload, and the row's displayName
            // travels in the file's properties, which cloudBean decodes.
            assertEquals(row.dataResourceId, file.getString("resourceId"));
            assertEquals(row.displayName, cloudBean(file).getString("displayName"));
        }
        assertEquals("Synced just now", cloudRow(hidden));

        // The album opens over the hidden area; one item is deleted; back in the hidden area the app syncs.
        hiddenArea.pause();
        ((RecyclerView) hidden.findViewById(R.id.fragment_main_recyclerview)).getChildAt(0).performClick();
        // The hidden area is paused first, as Android does when the album covers it; resuming it
        // after the album finishes is what starts the sync.
        AgentActivity album = (AgentActivity) next(hidden);
        ((RecyclerView) album.findViewById(R.id.fragment_main_recyclerview)).getChildAt(0).performLongClick();
        ((ActionMode.Callback) album.getSupportFragmentManager().getFragments().get(0))
                .onActionItemClicked(null, new RoboMenuItem(R.id.menu_hide_main_operation_delete));
        // Confirming the dialog deletes the long-pressed item, the action mode's only selection.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_operation_confirm_ok).performClick();
        album.finish();
        hiddenArea.resume();
        // The pass started on resume must remove the deleted item's drive file. Afterwards one row
        // and one drive file remain, and the file's title must match the row.
        awaitPass();

        ArrayList<MediaBean> left = new MediaService().queryMedia(null);
        assertEquals(1, left.size());
        assertEquals(1, driveFiles().size());
        assertNotNull(driveFiles().get(left.get(0).fileEncrypt + "#tyujnb#" + left.get(0).pathEncrypt));
        assertEquals("Synced just now", cloudRow(hidden));
    }

    @Test
    public void aWipedAppWithCloudBackupOnGetsTheHiddenItemBack() throws Exception {
        // The same bytes are kept to compare with the restored private file.
        byte[] bytes = write("DCIM/Camera/a.jpg", "photo kept in the cloud");
        HideMainActivity hidden = openHiddenArea();
        hideFirstAlbum(hidden);
        turnCloudBackupOn(hidden);
        MediaBean before = new MediaService().queryMedia(null).get(0);

        // The app's data is wiped (database, private files, preferences), on a phone without the
        // local backup copy.
        DoDB.getDatabase().close();
        // The database is closed before deletion so that no open handle goes on using the deleted
        // file.
        app.deleteDatabase("evrarel_hide_media.db");
        for (File file : app.getFilesDir().listFiles()) file.delete();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // tempData is the local copy's path. Deleting it leaves the drive as the only source for
        // the restore.
        new File(before.tempData).delete();
        // Runs the app setup again over the wiped data.
        app = TestApp.setUp();
        hidden = openHiddenArea();
        assertEquals("Off", cloudRow(hidden));

        // Turning backup on again starts a pass that must bring back both the row and its
        // encrypted private file from the drive.
        turnCloudBackupOn(hidden);

        ArrayList<MediaBean> rows = new MediaService().queryMedia(null);
        assertEquals(1, rows.size());
        assertEquals(before.data, rows.get(0).data);
        // The restored file is stored under the same fileEncrypt name and must hold the photo's
        // original bytes.
        assertArrayEquals(bytes, Files.readAllBytes(new File(app.getFilesDir(), before.fileEncrypt).toPath()));
        assertEquals("Synced just now", cloudRow(hidden));
    }

    /** The app's start, then a long press on the gallery's toolbar (no protection set). */
    private HideMainActivity openHiddenArea() throws Exception {
        Activity main = TestApp.launch(app);
        main.findViewById(R.id.action_toolbar).performLongClick();
        HideMainActivity hidden = (HideMainActivity) next(main);
        // Kept for turnCloudBackupOn and the delete step, which pause and resume the hidden area.
        hiddenArea = lastStarted;
        return hidden;
    }

    /** Menu, Medias, the first gallery album, select all, hide, confirm. */
    private void hideFirstAlbum(HideMainActivity hidden) throws Exception {
        hidden.findViewById(R.id.popup_hide_menu_close).performClick();
        // Advances the main looper's clock by a second so that work the click posted or delayed
        // runs before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        hidden.findViewById(R.id.popup_hide_menu_medias_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Activity albums = next(hidden);
        ((RecyclerView) albums.findViewById(R.id.fragment_pick_bucket_recyclerview)).getChildAt(0).performClick();
        Activity pick = next(albums);
        shadowOf(pick).clickMenuItem(R.id.menu_pick_operation_select_all);
        shadowOf(pick).clickMenuItem(R.id.menu_pick_operation_hide);
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_operation_confirm_ok).performClick();
        // The tasks are made after a 100 ms scroll to the top; the run ends with its finish dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TestApp.settle(app);
        // Polls for up to 200 × 50 ms, about 10 s, letting background hide work post to the main
        // thread until the finish dialog shows. No assertion follows the loop, so on timeout the
        // test carries on.
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof TaskFinishDialog); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The pick and album screens are closed so the hidden area is on top again.
        pick.finish();
        albums.finish();
    }

    /** The drawer's cloud row, with cloud backup off, opens the settings that turn it on. */
    private void turnCloudBackupOn(HideMainActivity hidden) throws Exception {
        hidden.findViewById(R.id.activity_setting_left_bottom_layout).performClick();
        // The pause mirrors the settings screen covering the hidden area; the resume after finish
        // brings it back.
        hiddenArea.pause();
        Activity settings = next(hidden);
        // The second of idle time lets the opening settings screen do its delayed work before
        // awaitPass runs the services it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitPass();
        settings.finish();
        hiddenArea.resume();
    }

    /** Runs the services started so far and waits for the sync pass to end. */
    private void awaitPass() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records started services without running them. Each one is run here in turn,
        // including any that a service starts meanwhile, until none remain.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            TestApp.runService(service);
        }
        // Fails the test if no pass finishes within 10 seconds.
        assertTrue(passes.tryAcquire(10, TimeUnit.SECONDS));
        // The uploads' completion events come on the main thread once the uploads have taken their
        // time, and with them the cloud row's update.
        HashMap<String, String> syncing = new HashMap<>();
        // Rows whose data_resource_id still holds the syncing marker have uploads in flight.
        // Polling stops when none are left or after 100 × 50 ms.
        syncing.put("data_resource_id", MediaBean.GOOGLE_DRIVE_SYNCING);
        for (int i = 0; i < 100 && new MediaService().countMedia(syncing) > 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String cloudRow(HideMainActivity hidden) {
        // Idling first applies any update posted to the row before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) hidden.findViewById(R.id.activity_setting_left_cloud_sync_state)).getText().toString();
    }

    /** Starts the activity that the given one asked for, as Android does. */
    @SuppressWarnings("unchecked")
    private Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The storage prompt of the start is not a screen of the app.
        while (intent.getComponent() == null) intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so the returned activity is on
        // screen and holds the intent that asked for it.
        lastStarted = Robolectric.buildActivity(type, intent).setup();
        return lastStarted.get();
    }

    /** The stand-in's files by title. */
    private Map<String, JSONObject> driveFiles() throws Exception {
        Map<String, JSONObject> files = new HashMap<>();
        // Only the .json files are read; each holds one drive file's metadata, including its
        // title.
        for (File file : drive.getRoot().listFiles((dir, name) -> name.endsWith(".json"))) {
            JSONObject entry = new JSONObject(new String(Files.readAllBytes(file.toPath())));
            // A later file with the same title replaces the earlier entry in the map.
            files.put(entry.getString("title"), entry);
        }
        return files;
    }

    /** The bean's JSON, from the file's private properties json-0..json-N. */
    private static JSONObject cloudBean(JSONObject file) throws Exception {
        JSONArray properties = file.getJSONArray("properties");
        String[] chunks = new String[properties.length()];
        for (int i = 0; i < chunks.length; i++) {
            JSONObject property = properties.getJSONObject(i);
            assertEquals(1, property.getInt("visibility"));
            // Chunks are placed by the number after json-, so properties listed as json-1, json-0
            // still join in order.
            chunks[Integer.parseInt(property.getString("key").substring("json-".length()))] = property.getString("value");
        }
        // The joined text is URL-safe Base64 of the bean's JSON.
        return new JSONObject(new String(Base64.decode(String.join("", chunks), Base64.URL_SAFE)));
    }

    private static byte[] write(String path, String text) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        // Both this write and the returned value use getBytes with the default charset, so the
        // restore test compares like with like.
        Files.write(file.toPath(), text.getBytes());
        return text.getBytes();
    }
}
