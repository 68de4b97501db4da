/*
 * Drives the app end to end under Robolectric to check hiding. Each test writes media files to
 * external storage, opens the hidden area by long-pressing the gallery's toolbar, and walks the
 * floating menu, album list and picker. It then runs OperationService by hand and checks the
 * outcome. Activities are built from the intent the previous screen started and kept in screens,
 * with the hidden area first. Services are built from the app's next started service intent and
 * polled until they stop themselves. The main looper only moves when idle is called, so every UI
 * step is followed by an idle before its effects are read.
 */
package com.evrarel.hidephotos;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evrarel.hidephotos.activity.AgentActivity;
import com.evrarel.hidephotos.activity.HideMainActivity;
import com.evrarel.hidephotos.activity.MainActivity;
import com.evrarel.hidephotos.bean.MediaBean;
import com.evrarel.hidephotos.bean.TaskBean;
import com.evrarel.hidephotos.custom.OperationConfirmDialog;
import com.evrarel.hidephotos.custom.ProgressDialog;
import com.evrarel.hidephotos.database.service.MediaService;
import com.evrarel.hidephotos.database.service.TaskService;
import com.evrarel.hidephotos.listener.TaskListener;
import com.evrarel.hidephotos.listener.TaskListenerManager;
import com.evrarel.hidephotos.service.OperationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Hiding photos and videos from the gallery, from the hidden area's floating menu. */
@RunWith(RobolectricTestRunner.class)
public class HideTest {

    private Application app;
    /**
     * Controllers of every activity built so far, in open order. Index 0 is always the hidden
     * area, which hiddenAlbums and the recreation test rely on. cutShortAndReopen tears them all
     * down and clears the list.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * The live hidden-area instance. It is reassigned whenever the area is reopened or recreated,
     * so later menu taps and results reach the current one.
     */
    private HideMainActivity hide;

    @Before
    public void setUp() throws Exception {
        // The app's content resolver, files dir and shadow are all read through this reference.
        app = TestApp.setUp();
    }

    @Test
    public void picturesAndAVideoFromTwoAlbumsEndHidden() throws Exception {
        // Two pictures share one folder, and a picture and a video share another, so the Camera
        // album mixes both media types.
        File a = write("Pictures/Trips/a.jpg", "picture a".getBytes());
        File b = write("Pictures/Trips/b.jpg", "picture b".getBytes());
        File c = write("DCIM/Camera/c.jpg", "picture c".getBytes());
        File v = write("DCIM/Camera/v.mp4", "video v".getBytes());
        openHiddenArea();

        AgentActivity trips = openAlbum("Trips");
        RecyclerView grid = trips.findViewById(R.id.fragment_pick_media_recyclerview);
        View first = grid.getChildAt(0);
        View second = grid.getChildAt(1);
        // Drag selection: a DOWN on the first cell, a long click, then a MOVE and an UP over the
        // second cell. The title check below shows that both cells ended up selected.
        touch(grid, MotionEvent.ACTION_DOWN, first);
        first.performLongClick();
        // Runs what the long click posted before the finger moves.
        idle(100);
        touch(grid, MotionEvent.ACTION_MOVE, second);
        touch(grid, MotionEvent.ACTION_UP, second);
        // The picker's title carries the selected count, here 2 from the drag.
        assertEquals("Trips (2)", trips.getTitle().toString());
        assertEquals("Done", hideSelected(trips));

        AgentActivity camera = openAlbum("Camera");
        ((RecyclerView) camera.findViewById(R.id.fragment_pick_media_recyclerview)).getChildAt(0).performClick();
        // A single tap selects one item, giving (1). Select all then raises it to the album's 2
        // items.
        assertEquals("Camera (1)", camera.getTitle().toString());
        shadowOf(camera).clickMenuItem(R.id.menu_pick_operation_select_all);
        assertEquals("Camera (2)", camera.getTitle().toString());
        assertEquals("Done", hideSelected(camera));

        // Both runs must leave no image or video row in the media store and no original on disk.
        // Each file's bytes must be in its MD5-named private copy.
        assertEquals(0, mediaStoreRows());
        // hiddenAlbums sorts its entries, so Camera precedes Trips whatever the display order.
        assertEquals(Arrays.asList("Camera 2", "Trips 2"), hiddenAlbums());
        for (File file : new File[]{a, b, c, v}) assertFalse(file.exists());
        for (String bytes : new String[]{"picture a", "picture b", "picture c", "video v"}) {
            assertArrayEquals(bytes.getBytes(), privateCopy(bytes.getBytes()));
        }
    }

    @Test
    public void photosFromANestedSameNamedFolderAndAFolderWithASpaceKeepTheirFolders() throws Exception {
        // The album name is the innermost folder, so Download/Photos/Photos shows as Photos. The
        // second folder's name contains a space.
        write("Download/Photos/Photos/a.jpg", "picture a".getBytes());
        write("Pictures/Rome 2019/b.jpg", "picture b".getBytes());
        openHiddenArea();
        for (String album : new String[]{"Photos", "Rome 2019"}) {
            AgentActivity pick = openAlbum(album);
            shadowOf(pick).clickMenuItem(R.id.menu_pick_operation_select_all);
            assertEquals("Done", hideSelected(pick));
        }

        // Each row keeps the photo's own folder, and its backup copy sits in that folder.
        ArrayList<MediaBean> rows = new MediaService().queryMedia(null);
        assertEquals(2, rows.size());
        for (MediaBean row : rows) {
            File folder = new File(row.data).getParentFile();
            // bucketPath must equal the exact parent path, e.g. the inner Download/Photos/Photos
            // folder, not the outer Photos.
            assertEquals(folder.getPath(), row.bucketPath);
            assertEquals(folder, new File(row.tempData).getParentFile());
            assertTrue(new File(row.tempData).exists());
        }
    }

    @Test
    public void aPhotoTakenThroughTheMenuEndsHidden() throws Exception {
        byte[] picture = "a new picture".getBytes();
        openHiddenArea();

        // The photo item must start a capture intent for result with request code 100 and an
        // EXTRA_OUTPUT Uri.
        tapMenu(R.id.popup_hide_menu_photo_layout);
        ShadowActivity.IntentForResult camera = shadowOf(hide).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(100, camera.requestCode);
        // The camera app writes the picture where it was asked to and answers OK.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(picture);
        }
        File photo;
        // The _data column of the output Uri gives the file's path. It is kept so the test can
        // check afterwards that the visible photo was removed.
        try (Cursor cursor = app.getContentResolver().query(output, new String[]{"_data"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            photo = new File(cursor.getString(0));
        }
        // Delivers RESULT_OK for the same intent, so the activity gets back the request code it
        // used. The hiding service it then starts is what runService picks up.
        shadowOf(hide).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        runService();
        assertEquals("Done", closeFinishDialog());

        assertFalse(photo.exists());
        assertArrayEquals(picture, privateCopy(picture));
        // A camera shot lands in the Pictures album with a count of 1.
        assertEquals(Collections.singletonList("Pictures 1"), hiddenAlbums());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aVideoTakenWhileTheHiddenAreaIsRecreatedEndsHidden() throws Exception {
        byte[] clip = "a new video".getBytes();
        openHiddenArea();

        // Follows the same flow as the photo test, but through the video item, whose intent must
        // be ACTION_VIDEO_CAPTURE.
        tapMenu(R.id.popup_hide_menu_video_layout);
        ShadowActivity.IntentForResult camera = shadowOf(hide).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(clip);
        }
        File video;
        try (Cursor cursor = app.getContentResolver().query(output, new String[]{"_data"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            video = new File(cursor.getString(0));
        }
        // Short of memory while the camera app is open, the system recreates the hidden area.
        hide = ((ActivityController<HideMainActivity>) screens.get(0)).recreate().get();
        // The result reaches the recreated instance, so whatever the request needs to finish the
        // hide must survive recreation. The cast above is why the method suppresses unchecked
        // warnings.
        shadowOf(hide).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        runService();
        assertEquals("Done", closeFinishDialog());

        assertFalse(video.exists());
        assertArrayEquals(clip, privateCopy(clip));
        // A recorded video lands in the Movies album.
        assertEquals(Collections.singletonList("Movies 1"), hiddenAlbums());
    }

    @Test
    public void aCancelledRunLeavesNothingHalfHiddenAndARunCutShortResumes() throws Exception {
        // 12 << 20 is 12,582,912 bytes. That is large enough for the copy to report progress
        // before it ends.
        byte[] clip = new byte[12 << 20];
        // A fixed seed keeps the content, and so its MD5 name, identical on every run.
        new Random(6).nextBytes(clip);
        File file = write("Movies/Clips/clip.mp4", clip);
        openHiddenArea();
        AgentActivity pick = openAlbum("Clips");
        shadowOf(pick).clickMenuItem(R.id.menu_pick_operation_select_all);

        // Cancelled from the progress dialog while the copy is half done.
        Stall stall = Stall.atFirstProgress();
        // The listener is registered before the service starts, so the first progress report
        // blocks the copying thread.
        ServiceController<OperationService> service = startHiding(pick);
        stall.reached.await(20, TimeUnit.SECONDS);
        // Runs the UI updates the report posted, so the progress dialog shows its count and
        // percentage.
        idle(0);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // No file has finished yet, so the count reads 0/1.
        assertEquals("0/1 91%", progress.countView.getText() + " " + progress.percentView.getText());
        progress.cancelButton.performClick();
        // Released only after the cancel click, so the copying thread resumes into a cancelled
        // run.
        stall.release();
        stopped(service);
        // After the cancel there are no task rows and nothing in the private files dir. The
        // original stays in place and in the media store.
        assertTrue(new TaskService().queryTasks(null).isEmpty());
        assertEquals(0, app.getFilesDir().list().length);
        assertTrue(file.exists());
        assertEquals(1, mediaStoreRows());

        // Hidden again, the app is closed half way through; from the app's start, the picker
        // offers to finish the run.
        cutShortAndReopen(pick).confirmButton.performClick();
        // Confirming the retry starts the service again, and runService runs it to completion.
        runService();
        assertEquals("Done", closeFinishDialog());

        assertFalse(file.exists());
        assertEquals(0, mediaStoreRows());
        assertArrayEquals(clip, privateCopy(clip));
        assertEquals(Collections.singletonList("Clips 1"), hiddenAlbums());
    }

    @Test
    public void aRunCutShortAndNotResumedLeavesTheNextHideToTheSelection() throws Exception {
        byte[] clip = new byte[12 << 20];
        new Random(6).nextBytes(clip);
        File file = write("Movies/Clips/clip.mp4", clip);
        openHiddenArea();
        AgentActivity pick = openAlbum("Clips");
        shadowOf(pick).clickMenuItem(R.id.menu_pick_operation_select_all);

        // Declining the retry leaves the selection in the reopened picker, the last screen, which
        // is then hidden from scratch.
        cutShortAndReopen(pick).cancelButton.performClick();
        assertEquals("Done", hideSelected((AgentActivity) screens.get(screens.size() - 1).get()));

        assertFalse(file.exists());
        assertArrayEquals(clip, privateCopy(clip));
        assertEquals(Collections.singletonList("Clips 1"), hiddenAlbums());
    }

    /** Starts hiding, closes the app half way through, starts it again: the picker's retry question. */
    private OperationConfirmDialog cutShortAndReopen(AgentActivity pick) throws Exception {
        // Holds the copy at its first progress report. Then it destroys every activity from the
        // top down, and the service while the thread is still held. Finally it releases the thread
        // and lets 200 ms of looper time pass so the abandoned run settles.
        Stall stall = Stall.atFirstProgress();
        ServiceController<OperationService> service = startHiding(pick);
        stall.reached.await(20, TimeUnit.SECONDS);
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
        screens.clear();
        // The service is destroyed without having stopped itself, the way a run dies mid-copy when
        // the app goes away.
        service.destroy();
        stall.release();
        idle(200);

        openHiddenArea();
        // The reopened hidden area is expected to start the picker on its own. The retry question
        // is then the latest dialog.
        screens.add(Robolectric.buildActivity(AgentActivity.class, shadowOf(hide).getNextStartedActivity()).setup());
        idle(0);
        OperationConfirmDialog resume = (OperationConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_lock_failed_last), resume.messageView.getText().toString());
        return resume;
    }

    @Test
    public void aServiceStartedTwiceListensNoMoreOnceDestroyed() throws Exception {
        // A service started twice and then destroyed must have dropped its task listener. A
        // task-list start announced afterwards must post no notification.
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Robolectric.buildService(OperationService.class).create().startCommand(0, 1).startCommand(0, 2).destroy();
        // Clears whatever the service posted while it was alive, so the count below only reflects
        // what happens after destroy.
        notifications.cancelAll();

        TaskListenerManager.getInstance().notifyTaskListStarted("run", new ArrayList<>(Collections.singletonList(new TaskBean())));
        assertEquals(0, shadowOf(notifications).size());
    }

    /** Launches the app and long-presses the gallery's title (protection type 0: no lock). */
    private void openHiddenArea() throws Exception {
        MainActivity main = TestApp.launch(app);
        // The long press starts HideMainActivity. Its intent is built into a controller, set up,
        // and recorded as screens index 0 when the list is empty.
        main.toolbar.performLongClick();
        ActivityController<HideMainActivity> controller =
                Robolectric.buildActivity(HideMainActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        screens.add(controller);
        hide = controller.get();
        TestApp.settle(app);
    }

    /** Opens the floating menu and taps one of its items once the animations are over. */
    private void tapMenu(int item) {
        // This view opens the floating menu. 1000 ms of looper time lets the animation finish
        // before the item is tapped, and again after the tap.
        hide.findViewById(R.id.popup_hide_menu_close).performClick();
        idle(1000);
        hide.findViewById(item).performClick();
        idle(1000);
    }

    /** Floating menu, Medias, then the album of that name: the album's picker. */
    private AgentActivity openAlbum(String name) throws Exception {
        tapMenu(R.id.popup_hide_menu_medias_layout);
        AgentActivity albums = next(hide);
        RecyclerView list = albums.findViewById(R.id.fragment_pick_bucket_recyclerview);
        // Clicks every visible row whose label equals the name. The click starts the picker that
        // next builds.
        for (int i = 0; i < list.getChildCount(); i++) {
            View album = list.getChildAt(i);
            if (name.equals(((TextView) album.findViewById(R.id.fragment_pick_item_bucket_text)).getText().toString())) {
                album.performClick();
            }
        }
        return next(albums);
    }

    /**
     * Builds the activity that from started most recently and records it in screens. It runs
     * TestApp.settle before returning.
     */
    private AgentActivity next(Activity from) throws Exception {
        ActivityController<AgentActivity> controller =
                Robolectric.buildActivity(AgentActivity.class, shadowOf(from).getNextStartedActivity()).setup();
        screens.add(controller);
        TestApp.settle(app);
        return controller.get();
    }

    private static void touch(RecyclerView grid, int action, View item) {
        // The event is placed at the item's centre. getLeft and getTop are relative to the grid,
        // so the coordinates are in the grid's own space. Down time and event time are both now.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action,
                item.getLeft() + item.getWidth() / 2f, item.getTop() + item.getHeight() / 2f, 0);
        grid.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once it has been dispatched.
        event.recycle();
    }

    /** Hide, OK in the confirmation, the run, then the result dialog's text (closed). */
    private String hideSelected(AgentActivity pick) throws Exception {
        stopped(startHiding(pick));
        return closeFinishDialog();
    }

    private ServiceController<OperationService> startHiding(AgentActivity pick) {
        // Taps the hide menu item, then OK in the confirmation dialog.
        shadowOf(pick).clickMenuItem(R.id.menu_pick_operation_hide);
        ((OperationConfirmDialog) ShadowDialog.getLatestDialog()).confirmButton.performClick();
        // the tasks are made after a 100 ms scroll to the top
        idle(200);
        // Robolectric records a service start without running it. The service is therefore built
        // from that intent with start id 1, and the caller decides whether to wait for it.
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(OperationService.class, intent).create().startCommand(0, 1);
    }

    /** Runs the service the app started until it stops itself, as Android does. */
    private void runService() throws Exception {
        // Expects the app to have started a service since the last read. Its intent carries the
        // run to perform.
        Intent intent = shadowOf(app).getNextStartedService();
        stopped(Robolectric.buildService(OperationService.class, intent).create().startCommand(0, 1));
    }

    private void stopped(ServiceController<OperationService> service) throws Exception {
        // Polls up to 400 times at 50 ms each, about 20 s. The main looper runs each time so the
        // worker's posted updates and its stopSelf call get through.
        for (int i = 0; i < 400 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // An extra pause and idle let final posts, such as the result dialog, land before destroy.
        Thread.sleep(100);
        idle(0);
        service.destroy();
        idle(0);
    }

    private static String closeFinishDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The result dialog must still be showing. Its title is read before the close button
        // dismisses it.
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(R.id.dialog_task_finish_title)).getText().toString();
        dialog.findViewById(R.id.dialog_task_close).performClick();
        idle(0);
        return text;
    }

    /** The hidden area's albums, "name count", as it shows them when it comes back. */
    private List<String> hiddenAlbums() {
        // Pausing and resuming the hidden area (screens index 0) shows its list as it stands on
        // coming back.
        screens.get(0).pause().resume();
        idle(0);
        RecyclerView list = hide.findViewById(R.id.fragment_main_recyclerview);
        List<String> albums = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View album = list.getChildAt(i);
            albums.add(((TextView) album.findViewById(R.id.fragment_main_item_bucket_name)).getText() + " "
                    + ((TextView) album.findViewById(R.id.fragment_main_item_bucket_count)).getText());
        }
        // Sorted so that assertions do not depend on display order.
        Collections.sort(albums);
        return albums;
    }

    private int mediaStoreRows() {
        int rows = 0;
        // Sums the rows of the external image and video tables, so 0 means no file of either kind
        // is still listed.
        for (Uri uri : new Uri[]{MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI}) {
            try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
                rows += cursor.getCount();
            }
        }
        return rows;
    }

    /** The private copy of these bytes: files dir, named by their MD5. */
    private byte[] privateCopy(byte[] bytes) throws Exception {
        // Signum 1 reads the digest as a positive number, so the hex string has no minus sign. The
        // private file must carry exactly that name.
        String md5 = new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)).toString(16);
        return Files.readAllBytes(new File(app.getFilesDir(), md5).toPath());
    }

    private static File write(String path, byte[] bytes) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Creates the folders, e.g. Pictures/Trips, under the external storage root before
        // writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs everything due. With 0 it runs only
        // what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Holds the copying thread at its first progress report (after 10 MB) until released. */
    private static class Stall implements TaskListener {
        /**
         * Counted down on the copying thread at the first progress report, and awaited by the test
         * thread.
         */
        final CountDownLatch reached = new CountDownLatch(1);
        /**
         * Awaited by the copying thread for at most 20 s, until release is called.
         */
        private final CountDownLatch released = new CountDownLatch(1);

        static Stall atFirstProgress() {
            Stall stall = new Stall();
            TaskListenerManager.getInstance().addListener(stall);
            return stall;
        }

        void release() {
            // The listener is removed first so later reports pass straight through. Both latches
            // then stay at zero.
            TaskListenerManager.getInstance().removeListener(this);
            released.countDown();
        }

        @Override
        public void onRunSingleTask(String taskType, TaskBean bean, ArrayList<TaskBean> complete) {
            // Every call counts down and waits, but after release both latches are open, so only
            // the first report blocks.
            reached.countDown();
            try {
                released.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the worker can still see it.
                Thread.currentThread().interrupt();
            }
        }

        /**
         * The remaining callbacks do nothing, because only the progress report is held.
         */
        @Override
        public void onFinishSingleTask(String taskType, TaskBean bean, ArrayList<TaskBean> complete) {
        }

        @Override
        public void onFinishTaskList(String taskType, int resultCode, ArrayList<TaskBean> failures) {
        }

        @Override
        public void onStartTaskList(String taskType, ArrayList<TaskBean> tasks) {
        }

        @Override
        public void onServiceDestroy() {
        }
    }
}
