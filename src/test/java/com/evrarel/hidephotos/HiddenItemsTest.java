/*
 * Exercises the hidden area from the app's start. setUp launches the gallery and writes a 40×30
 * JPEG and a fake video into DCIM/Camera and a 20×10 JPEG into Pictures/Trips. It hides each file
 * by inserting a task for it and running OperationService until the service stops itself. It then
 * long-presses the gallery's toolbar and builds the hidden area that this starts. Tests open
 * screens and services from the Intents that taps recorded, and they pause and resume the
 * hiddenArea controller around changes made outside it. Because several tests wait on background
 * work, they sleep in real time before idling the main looper.
 */
package com.evrarel.hidephotos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.view.menu.MenuView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.evrarel.hidephotos.activity.AgentActivity;
import com.evrarel.hidephotos.activity.HideMainActivity;
import com.evrarel.hidephotos.activity.MainActivity;
import com.evrarel.hidephotos.activity.MediaDetailActivity;
import com.evrarel.hidephotos.bean.MediaBean;
import com.evrarel.hidephotos.bean.MediaBucketBean;
import com.evrarel.hidephotos.bean.TaskBean;
import com.evrarel.hidephotos.custom.OperationConfirmDialog;
import com.evrarel.hidephotos.database.DoDB;
import com.evrarel.hidephotos.database.service.MediaService;
import com.evrarel.hidephotos.database.service.TaskService;
import com.evrarel.hidephotos.custom.ProgressDialog;
import com.evrarel.hidephotos.listener.TaskListener;
import com.evrarel.hidephotos.listener.TaskListenerManager;
import com.evrarel.hidephotos.service.OperationService;
import com.evrarel.hidephotos.utils.SystemMediaUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Hidden albums from the app's start: three items hidden through the task pipeline (Camera: a.jpg
 * and v.mp4, Trips: b.jpg), then the hidden area opened from the gallery's title.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp") // a phone wide enough to show the action mode's Delete
public class HiddenItemsTest {

    /**
     * Only compared byte for byte, never decoded; the player's duration is set on the VideoView's
     * shadow instead.
     */
    private static final byte[] VIDEO = "not really an mp4".getBytes();

    private Application app;
    private File photo;
    private File video;
    private File trip;
    /**
     * The photo's bytes as first written; the restore test compares the unhidden file against
     * them.
     */
    private byte[] photoBytes;
    /**
     * Kept as a controller so tests can pause and resume the hidden list and make it show changes
     * made while it was away.
     */
    private ActivityController<HideMainActivity> hiddenArea;

    @Before
    public void setUp() throws Exception {
        app = TestApp.setUp();
        // Launched first, because hiding goes through the media store and the hidden area is
        // reached from this screen's toolbar.
        MainActivity main = TestApp.launch(app);
        File root = Environment.getExternalStorageDirectory();
        photo = jpeg(new File(root, "DCIM/Camera/a.jpg"), 40, 30);
        photoBytes = Files.readAllBytes(photo.toPath());
        video = new File(root, "DCIM/Camera/v.mp4");
        Files.write(video.toPath(), VIDEO);
        trip = jpeg(new File(root, "Pictures/Trips/b.jpg"), 20, 10);
        // The order matters: v.mp4 is hidden after a.jpg, so the Camera grid lists v.mp4 first.
        hide(photo);
        hide(video);
        hide(trip);
        // Protection type 0: a long press on the gallery's title opens the hidden area.
        main.toolbar.performLongClick();
        // Builds the hidden area from the Intent the long press recorded; settle then lets its
        // list load.
        hiddenArea = Robolectric.buildActivity(HideMainActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        TestApp.settle(app);
    }

    @Test
    public void listGridViewerAndPlayerShowTheHiddenItems() throws Exception {
        View trips = album("Trips");
        // Each album row shows its item count as text: 2 for Camera (a.jpg and v.mp4) and 1 for
        // Trips.
        assertTrue(hasText(album("Camera"), "2") && hasText(trips, "1"));
        assertNotNull(((ImageView) trips.findViewById(R.id.fragment_main_item_bucket_image)).getDrawable());
        AgentActivity grid = openAlbum("Camera");
        RecyclerView cells = grid.findViewById(R.id.fragment_main_recyclerview);
        assertEquals(2, cells.getChildCount());
        // Cell 1 holds a.jpg; its thumbnail must have loaded.
        assertNotNull(((ImageView) cells.getChildAt(1).findViewById(R.id.fragment_pick_item_media_image)).getDrawable());

        // Newest hidden first: v.mp4, then a.jpg.
        cells.getChildAt(1).performClick();
        MediaDetailActivity viewer = Robolectric.buildActivity(MediaDetailActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
        TestApp.settle(app);
        TextView title = viewer.findViewById(R.id.fragment_media_detail_title_text);
        assertEquals("a.jpg", title.getText().toString());
        viewer.findViewById(R.id.fragment_media_detail_more).performClick();
        // The details popup is the window shown last; the 40 x 30 resolution comes from the size
        // jpeg wrote.
        assertTrue(hasText(topWindow(), "Name: a.jpg") && hasText(topWindow(), "Resolution: 40 x 30"));
        View touch = viewer.findViewById(R.id.fragment_media_detail_touch_layout);
        // Equal from and to values make a tap at (200, 200); after 400 ms the title bar is
        // expected to be hidden.
        drag(touch, 200, 200, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, viewer.findViewById(R.id.fragment_media_detail_title_layout).getVisibility());
        // A drag from x 50 to 350 pulls the page rightwards, to the previous item, which is v.mp4.
        drag(touch, 50, 350, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("v.mp4", title.getText().toString());

        viewer.findViewById(R.id.fragment_media_detail_type_video).performClick();
        // Only create and start run here, so the shadow's duration can be set before postCreate
        // and resume let the player read it.
        ActivityController<AgentActivity> player = Robolectric.buildActivity(AgentActivity.class, shadowOf(viewer).getNextStartedActivity()).create().start();
        VideoView videoView = player.get().findViewById(R.id.fragment_video_play_video);
        shadowOf(videoView).setDuration(65000); // what the device's decoder reads from the file
        player.postCreate(null).resume().visible();
        tick();
        // The path the player was given must hold exactly the hidden video's bytes.
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(shadowOf(videoView).getVideoPath()).toPath()));
        assertTrue(videoView.isPlaying());
        // 65000 ms shows as 01:05.
        assertTrue(hasText(player.get().getWindow().getDecorView(), "01:05"));
        View button = player.get().findViewById(R.id.fragment_video_play_control_button);
        button.performClick();
        assertFalse(videoView.isPlaying());
        SeekBar seek = player.get().findViewById(R.id.fragment_video_play_control_seek);
        // A tap at the seek bar's middle lands at about half of 65 s, 32.5 s, which is shown as
        // 00:32.
        drag(seek, seek.getWidth() / 2, seek.getWidth() / 2, seek.getHeight() / 2);
        assertTrue(hasText(player.get().getWindow().getDecorView(), "00:32"));

        // Away and back: play goes on, and the seek bar follows it again.
        player.pause().stop();
        // Real time passes while the player is stopped, so any background polling runs during the
        // absence.
        Thread.sleep(600);
        player.restart().resume();
        // The button toggles play again, since it paused play earlier; the seek to 40000 must then
        // show in the bar's progress, which counts in milliseconds.
        button.performClick();
        videoView.seekTo(40000);
        tick();
        assertTrue(videoView.isPlaying());
        assertEquals(40000, seek.getProgress());
    }

    @Test
    public void restoreBringsTwoBackToTheGalleryAndLeavesOneHidden() throws Exception {
        AgentActivity grid = openAlbum("Camera");
        // Selection starts on cell 0, and Select all adds the other item; in this hidden grid the
        // hide item acts as unhide, as the confirm text shows.
        longPress(grid, 0);
        clickMenu(grid, R.id.menu_hide_main_operation_select_all);
        clickMenu(grid, R.id.menu_hide_main_operation_hide);
        OperationConfirmDialog confirm = (OperationConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_confirm_unlock), confirm.messageView.getText().toString());
        confirm.confirmButton.performClick();
        // Gives the confirm step 200 ms to start the service; runService then runs that service to
        // its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        runService(shadowOf(app).getNextStartedService());
        TestApp.settle(app);

        assertArrayEquals(photoBytes, Files.readAllBytes(photo.toPath()));
        assertArrayEquals(VIDEO, Files.readAllBytes(video.toPath()));
        // Collects every path the system gallery lists, across all buckets, to prove both items
        // are back in the media store.
        ArrayList<String> gallery = new ArrayList<>();
        for (MediaBucketBean bucket : SystemMediaUtil.getInstance().queryMediaBuckets(app, null)) {
            for (MediaBean media : bucket.media_list) gallery.add(media.data);
        }
        assertTrue(gallery.contains(photo.getPath()) && gallery.contains(video.getPath()));
        // DCIM/Camera holds just a.jpg and v.mp4 again, with no other file left beside them.
        assertEquals(2, photo.getParentFile().list().length); // their backup copies are gone
        ArrayList<MediaBean> rows = new MediaService().queryMedia(null);
        assertEquals(1, rows.size());
        assertEquals(trip.getPath(), rows.get(0).data);
        // The files directory keeps one entry, matching the one item that is still hidden.
        assertEquals(1, app.getFilesDir().list().length);

        // The report closes, and so does the emptied album; the list keeps Trips.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_task_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(grid.isFinishing());
        // The list is resumed so it reloads; only Trips is left.
        hiddenArea.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((RecyclerView) hiddenArea.get().findViewById(R.id.fragment_main_recyclerview)).getAdapter().getItemCount());
        assertNotNull(album("Trips"));
    }

    @Test
    public void deleteRemovesEveryTraceAndLeavesTheHiddenAreaEmpty() throws Exception {
        for (String name : new String[]{"Camera", "Trips"}) {
            AgentActivity grid = openAlbum(name);
            // Cell 0 is selected by the long press and each other cell is tapped to add it; Trips
            // has one cell, so its loop body never runs.
            RecyclerView cells = longPress(grid, 0);
            for (int i = 1; i < cells.getChildCount(); i++) cells.getChildAt(i).performClick();
            clickMenu(grid, R.id.menu_hide_main_operation_delete);
            OperationConfirmDialog confirm = (OperationConfirmDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.dialog_confirm_delete), confirm.messageView.getText().toString());
            confirm.confirmButton.performClick();
            assertTrue(grid.isFinishing());
            // The list is resumed before the next album is opened, because openAlbum taps a row of
            // it and pauses it again.
            hiddenArea.resume();
            shadowOf(Looper.getMainLooper()).idle();
        }

        // No trace is left anywhere: no database rows, no app files, nothing in either source
        // folder, no media store buckets, and the hidden area shows its empty layout.
        assertEquals(0, new MediaService().countMedia(null));
        assertEquals(0, app.getFilesDir().list().length);
        assertEquals(0, photo.getParentFile().list().length + trip.getParentFile().list().length);
        assertEquals(0, SystemMediaUtil.getInstance().queryMediaBuckets(app, null).size());
        assertEquals(View.VISIBLE, hiddenArea.get().findViewById(R.id.fragment_main_nothing_layout).getVisibility());
    }

    @Test
    public void aRowStoredWithoutAMimeTypeIsListedWithTheOthers() throws Exception {
        // The table allows a row without a MIME type.
        DoDB.getDatabase().execSQL("update media set mime_type = null where _data = ?", new Object[]{trip.getPath()});
        // A pause and resume makes the list reload from the edited table.
        hiddenArea.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // The row with a null MIME type is still returned and counted, so the counts stay 2 and 1.
        assertEquals(3, new MediaService().queryMedia(null).size());
        assertTrue(hasText(album("Camera"), "2") && hasText(album("Trips"), "1"));
    }

    @Test
    public void anUnhideInTheViewerIsNotEndedByAnotherRunFinishing() throws Exception {
        AgentActivity grid = openAlbum("Camera");
        ((RecyclerView) grid.findViewById(R.id.fragment_main_recyclerview)).getChildAt(1).performClick();
        MediaDetailActivity viewer = Robolectric.buildActivity(MediaDetailActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
        TestApp.settle(app);
        // Another run (a new picture being hidden) is under way when a.jpg's unhide is confirmed.
        HeldAtStart held = new HeldAtStart();
        TaskListenerManager.getInstance().addListener(held);
        // Starts hiding DCIM/New/c.jpg. The parent of Camera's parent is DCIM.
        ServiceController<OperationService> service = startHiding(jpeg(new File(photo.getParentFile().getParentFile(), "New/c.jpg"), 8, 8));
        // Waits up to 20 s until the service's worker is held inside onStartTaskList.
        assertTrue(held.started.await(20, TimeUnit.SECONDS));
        // a.jpg's unhide is confirmed while the other run is held; after release, the test waits
        // until the service stops itself.
        viewer.findViewById(R.id.fragment_media_detail_unlock).performClick();
        ((OperationConfirmDialog) ShadowDialog.getLatestDialog()).confirmButton.performClick();
        held.go.countDown();
        stopped(service);

        // The unhide completed, and the viewer stays open and moves on to v.mp4 rather than
        // closing when the other run finished.
        assertTrue(photo.exists());
        assertFalse(viewer.isFinishing());
        assertEquals("v.mp4", ((TextView) viewer.findViewById(R.id.fragment_media_detail_title_text)).getText().toString());
    }

    @Test
    public void aCancelledUnhideOfAnItemOnAnotherVolumeLeavesNoTask() throws Exception {
        // Takes the first stored row and points it at a path on the second volume in a Holiday
        // bucket; adding it gives the hidden area a Holiday album.
        MediaBean card = new MediaService().queryMedia(null).get(0);
        card.data = new File(Environment.getExternalStorageDirectory().getParentFile(), "sdcard1/Holiday/sea.jpg").getPath();
        card.bucketPath = new File(card.data).getParent();
        card.bucketDisplayName = "Holiday";
        new MediaService().addMedia(card);
        hiddenArea.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        AgentActivity grid = openAlbum("Holiday");
        ((RecyclerView) grid.findViewById(R.id.fragment_main_recyclerview)).getChildAt(0).performClick();
        MediaDetailActivity viewer = Robolectric.buildActivity(MediaDetailActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
        TestApp.settle(app);

        viewer.findViewById(R.id.fragment_media_detail_unlock).performClick();
        ((OperationConfirmDialog) ShadowDialog.getLatestDialog()).confirmButton.performClick();
        ((ProgressDialog) ShadowDialog.getLatestDialog()).cancelButton.performClick();
        assertTrue(new TaskService().queryTasks(null).isEmpty());
    }

    /** Hides one file as the app does: the media store knows it, a task for it runs in OperationService. */
    private void hide(File file) throws Exception {
        stopped(startHiding(file));
    }

    /**
     * Sends the scanner broadcast and idles, so the media store lists the file before the task is
     * built from its row. If the file is not listed, tasks stays empty and get(0) throws.
     */
    private ServiceController<OperationService> startHiding(File file) throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<TaskBean> tasks = new ArrayList<>();
        for (MediaBucketBean bucket : SystemMediaUtil.getInstance().queryMediaBuckets(app, null)) {
            for (MediaBean media : bucket.media_list) {
                if (media.data.equals(file.getPath())) tasks.add(TaskBean.createFromMedia(app, media, bucket.path));
            }
        }
        assertTrue(new TaskService().insertTasks(tasks));
        // The first task's group key tells the service which run to execute; startCommand then
        // delivers the Intent as a real start would.
        Intent intent = new Intent(app, OperationService.class).putExtra("intent_group_key", tasks.get(0).groupKey);
        return Robolectric.buildService(OperationService.class, intent).create().startCommand(0, 1);
    }

    /** Runs a started OperationService until it stops itself, then ends it as Android does. */
    private void runService(Intent intent) throws Exception {
        stopped(Robolectric.buildService(OperationService.class, intent).create().startCommand(0, 1));
    }

    /**
     * Polls for stopSelf up to 200 times at 50 ms, about 10 s, then idles around destroy so work
     * posted before and by onDestroy runs.
     */
    private void stopped(ServiceController<OperationService> service) throws Exception {
        for (int i = 0; i < 200 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(50);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The hidden area's row for the album with this name, or null. */
    private View album(String name) {
        RecyclerView albums = hiddenArea.get().findViewById(R.id.fragment_main_recyclerview);
        for (int i = 0; i < albums.getChildCount(); i++) {
            if (hasText(albums.getChildAt(i), name)) return albums.getChildAt(i);
        }
        return null;
    }

    /** Taps the album's row and opens the grid it starts; the hidden area goes to the background. */
    private AgentActivity openAlbum(String name) throws Exception {
        album(name).performClick();
        hiddenArea.pause();
        AgentActivity grid = Robolectric.buildActivity(AgentActivity.class, shadowOf(hiddenArea.get()).getNextStartedActivity()).setup().get();
        TestApp.settle(app);
        return grid;
    }

    /**
     * contentEquals compares any CharSequence, including styled text, by its characters.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Long-presses a cell of the grid (selection starts) and lets the grid lay out again. */
    private static RecyclerView longPress(Activity grid, int cell) {
        RecyclerView cells = grid.findViewById(R.id.fragment_main_recyclerview);
        cells.getChildAt(cell).performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return cells;
    }

    /** The window shown last (the details popup). */
    private static View topWindow() {
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        return WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]);
    }

    /** Taps the action mode's item with this id. */
    private static void clickMenu(Activity activity, int id) {
        findMenuItem(activity.getWindow().getDecorView(), id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The null check skips item views that are not bound to a menu item yet.
     */
    private static View findMenuItem(View view, int id) {
        if (view instanceof MenuView.ItemView && ((MenuView.ItemView) view).getItemData() != null
                && ((MenuView.ItemView) view).getItemData().getItemId() == id) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findMenuItem(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger down at fromX, moved to toX and lifted (a tap when they are equal). */
    private static void drag(View view, float fromX, float toX, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10 && fromX != toX; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, toX, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the player's position poller run a round and post to the screen. */
    private static void tick() throws Exception {
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A solid red JPEG of the given size; the viewer's details report this size as the resolution.
     */
    private static File jpeg(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Holds the service's worker as the first run starts, until let go. */
    private static class HeldAtStart implements TaskListener {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch go = new CountDownLatch(1);

        @Override
        public void onStartTaskList(String key, ArrayList<TaskBean> tasks) {
            started.countDown();
            try {
                go.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void onRunSingleTask(String key, TaskBean task, ArrayList<TaskBean> tasks) {
        }

        @Override
        public void onFinishSingleTask(String key, TaskBean task, ArrayList<TaskBean> tasks) {
        }

        @Override
        public void onFinishTaskList(String key, int state, ArrayList<TaskBean> tasks) {
        }

        @Override
        public void onServiceDestroy() {
        }
    }
}
