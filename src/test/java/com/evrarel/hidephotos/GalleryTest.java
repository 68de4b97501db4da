/*
 * Drives the app's gallery screens under Robolectric with native graphics. setUp writes four small
 * solid-colour JPEGs: two in DCIM/Camera, one in Pictures/Trips, and one on a second volume beside
 * the primary storage. It sends the card file to the media scanner and then launches the start
 * screen. Each test acts the way a user would: a tap records the next started Intent, and the
 * helpers build that activity by hand and let the main looper run. openAlbum keeps the album
 * screen's controller in albumScreen so that a test can later leave the screen and come back to
 * it.
 */
package com.evrarel.hidephotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuView;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrarel.frame.DoMoActivity;
import com.evrarel.hidephotos.activity.AgentActivity;
import com.evrarel.hidephotos.activity.MainActivity;
import com.evrarel.hidephotos.activity.MediaDetailActivity;
import com.evrarel.hidephotos.custom.OperationConfirmDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The gallery the app opens on: the device's albums, an album's grid, the viewer (swipe, zoom,
 * details, share), the camera, and delete, which only files on the primary storage allow.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    private Application app;
    private MainActivity main;
    private File first;
    private File second;
    private File onCard;
    /**
     * Controller of the album screen that the latest openAlbum built; the long-delete test drives
     * its lifecycle through this field.
     */
    private ActivityController<AgentActivity> albumScreen;

    @Before
    public void setUp() throws Exception {
        app = TestApp.setUp();
        File root = Environment.getExternalStorageDirectory();
        first = photo(new File(root, "DCIM/Camera/IMG_1.jpg"), Color.RED);
        second = photo(new File(root, "DCIM/Camera/IMG_2.jpg"), Color.GREEN);
        photo(new File(root, "Pictures/Trips/beach.jpg"), Color.BLUE);
        // A removable card: another volume, outside the primary storage.
        onCard = photo(new File(root.getParentFile(), "sdcard1/Holiday/sea.jpg"), Color.YELLOW);
        // The card's file is sent to the media scanner so that the store has a row for it; the
        // Holiday album in the tests rests on that row.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(onCard)));
        // Launched only after every file is written, so the start screen's album list can include
        // them all.
        main = TestApp.launch(app);
    }

    @Test
    public void albumsGridViewerAndShare() throws Exception {
        // Four files give three albums because IMG_1 and IMG_2 share DCIM/Camera; the names are
        // sorted, so the order the screen shows them in does not matter.
        assertEquals(Arrays.asList("Camera", "Holiday", "Trips"), albumNames());
        menuItem(main, R.id.menu_main_take_photo).performClick();
        // The take-photo button is expected to start the system's still-image camera Intent and
        // nothing else.
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(main).getNextStartedActivity().getAction());

        RecyclerView grid = grid(openAlbum("Camera"));
        assertEquals(2, grid.getAdapter().getItemCount());
        Activity viewer = openViewer(grid);
        TextView title = (TextView) viewer.findViewById(R.id.fragment_media_detail_title_text);
        // The test does not fix which of the two photos the viewer opens first, so it records the
        // title and later derives the other one from it.
        String shown = title.getText().toString();

        View pages = viewer.findViewById(R.id.fragment_media_detail_touch_layout);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.fragment_media_detail_pages);
        ImageView photo = (ImageView) pager.findViewWithTag(0).findViewById(R.id.fragment_media_detail_item_photo_view);
        // The photo matrix's X scale as first fitted to the view; the double tap is checked
        // against twice this value.
        float fitted = scale(photo.getImageMatrix());
        float x = pages.getWidth() / 2f;
        float y = pages.getHeight() / 2f;
        // Two taps at the centre, 150 ms apart, make a double tap; the assertion below expects it
        // to double the zoom.
        long t = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(2 * fitted, scale(photo.getImageMatrix()), 0.01f);

        t = SystemClock.uptimeMillis();
        // A swipe from 80% to 20% of the width: 20 moves of 3% each, since 0.8 − 20·0.03 = 0.2,
        // over 210 ms, which should turn the pager to the other photo.
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pages.getWidth() * 0.8f, y, 0));
        for (int i = 1; i <= 20; i++) {
            pages.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, pages.getWidth() * (0.8f - i * 0.03f), y, 0));
        }
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, pages.getWidth() * 0.2f, y, 0));
        TestApp.settle(app);
        String other = shown.equals("IMG_1.jpg") ? "IMG_2.jpg" : "IMG_1.jpg";
        assertEquals(other, title.getText().toString());

        // Maps the title now shown back to its file, so the path and share checks follow whichever
        // photo is on screen.
        File file = other.equals("IMG_1.jpg") ? first : second;
        viewer.findViewById(R.id.fragment_media_detail_more).performClick();
        // The More button opens a popup in its own window, so windowText searches every root view
        // rather than the viewer's own tree.
        assertEquals("Path: " + file.getAbsolutePath(), windowText(R.id.popup_detail_view_path));

        viewer.findViewById(R.id.fragment_media_detail_share).performClick();
        // Share is expected to start a chooser that wraps an ACTION_SEND Intent carrying the
        // file's Uri as its stream.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(app.getString(R.string.share_photo_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteOnlyOnPrimaryStorage() throws Exception {
        Activity album = openAlbum("Camera");
        RecyclerView grid = grid(album);
        // A long press starts selection mode with the first cell already selected; Delete and the
        // dialog's confirm then remove just that one photo.
        grid.getChildAt(0).performLongClick();
        menuItem(album, R.id.menu_main_operation_delete).performClick();
        ((OperationConfirmDialog) ShadowDialog.getLatestDialog()).confirmButton.performClick();
        assertEquals(app.getString(R.string.toast_delete_succeed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, grid.getAdapter().getItemCount());
        // The test does not fix which photo sat in the first cell, so the deleted and remaining
        // files are told apart by which one still exists.
        File gone = first.exists() ? second : first;
        File left = first.exists() ? first : second;
        assertFalse(gone.exists());
        // Deleting must remove the media store's row as well as the file on disk.
        assertFalse(indexed(gone));

        // Deleting the album's last photo from the viewer is expected to finish the viewer.
        Activity viewer = openViewer(grid);
        viewer.findViewById(R.id.fragment_media_detail_delete).performClick();
        ((OperationConfirmDialog) ShadowDialog.getLatestDialog()).confirmButton.performClick();
        assertFalse(left.exists());
        assertFalse(indexed(left));
        assertTrue(viewer.isFinishing());

        // The Holiday album holds only the file on the second volume.
        album = openAlbum("Holiday");
        grid = grid(album);
        // The toast is cleared so the assertion below can only see a toast from this refused
        // delete, not the earlier success.
        ShadowToast.reset();
        openViewer(grid).findViewById(R.id.fragment_media_detail_delete).performClick();
        assertEquals(app.getString(R.string.toast_media_can_not_delete), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Delete through multi-select is refused too; the file and its media store row both stay.
        grid.getChildAt(0).performLongClick();
        menuItem(album, R.id.menu_main_operation_delete).performClick();
        assertEquals(app.getString(R.string.toast_media_can_not_delete), ShadowToast.getTextOfLatestToast());
        assertTrue(onCard.exists());
        assertTrue(indexed(onCard));

        // A key listener that takes back keeps the album open; without one back leaves it.
        ((DoMoActivity) album).setKeyEventListener(new DoMoActivity.onKeyEventListenerAdapter() {
            @Override
            public boolean onBackPressed() {
                return true;
            }
        });
        // With the listener claiming back, the key does not finish the album; with the listener
        // set to null, the same key does.
        album.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(album.isFinishing());
        ((DoMoActivity) album).setKeyEventListener(null);
        album.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(album.isFinishing());
    }

    @Test
    public void aLongDeleteEndsWellAfterLeavingAndComingBack() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // i runs from 3 to 51, adding 49 photos; together with IMG_1 and IMG_2, Camera then holds
        // 51.
        for (int i = 3; i <= 51; i++) {
            File file = photo(new File(root, "DCIM/Camera/IMG_" + i + ".jpg"), Color.GRAY);
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
        // Lets the 49 scan broadcasts be handled before the album screen queries its contents.
        shadowOf(Looper.getMainLooper()).idle();
        Activity album = openAlbum("Camera");
        grid(album).getChildAt(0).performLongClick();
        menuItem(album, R.id.menu_main_operation_select_all).performClick();
        menuItem(album, R.id.menu_main_operation_delete).performClick();
        ((OperationConfirmDialog) ShadowDialog.getLatestDialog()).confirmButton.performClick();
        // The 51 are deleted off the main thread while the user is away from the screen.
        Thread.sleep(1000);
        // Leaves the album screen and returns to it after the work has had a second to run, so the
        // result arrives around a stop and restart.
        albumScreen.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.toast_delete_succeed), ShadowToast.getTextOfLatestToast());
        // Every file in DCIM/Camera is gone, not just the ones the grid had on screen.
        assertEquals(0, first.getParentFile().list().length);
        assertTrue(album.isFinishing());
    }

    /**
     * Reads only the rows laid out as children, so it sees just the albums on screen; sorted so
     * callers can compare against a fixed list.
     */
    private ArrayList<String> albumNames() {
        RecyclerView albums = (RecyclerView) main.findViewById(R.id.fragment_main_recyclerview);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < albums.getChildCount(); i++) {
            names.add(((TextView) albums.getChildAt(i).findViewById(R.id.fragment_pick_item_bucket_text)).getText().toString());
        }
        Collections.sort(names);
        return names;
    }

    /** Taps the album on the start screen and starts the screen it asks for. */
    private Activity openAlbum(String name) throws Exception {
        RecyclerView albums = (RecyclerView) main.findViewById(R.id.fragment_main_recyclerview);
        for (int i = 0; i < albums.getChildCount(); i++) {
            TextView label = (TextView) albums.getChildAt(i).findViewById(R.id.fragment_pick_item_bucket_text);
            if (label.getText().toString().equals(name)) albums.getChildAt(i).performClick();
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("extra_fragment", 0));
        albumScreen = Robolectric.buildActivity(AgentActivity.class, intent).setup();
        TestApp.settle(app);
        return albumScreen.get();
    }

    /** Taps the grid's first item and starts the viewer it asks for. */
    private Activity openViewer(RecyclerView grid) throws Exception {
        // The next frame lays the grid out again after a change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        grid.getChildAt(0).performClick();
        // The grid's context is the album activity, whose shadow recorded the Intent for the
        // viewer.
        Activity album = (Activity) grid.getContext();
        Activity viewer = Robolectric.buildActivity(MediaDetailActivity.class, shadowOf(album).getNextStartedActivity()).setup().get();
        TestApp.settle(app);
        return viewer;
    }

    private static RecyclerView grid(Activity album) {
        return (RecyclerView) album.findViewById(R.id.fragment_main_recyclerview);
    }

    /**
     * True if any row in the external images table has a DATA column equal to the file's absolute
     * path; try-with-resources closes the cursor.
     */
    private boolean indexed(File file) {
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.DATA + " = ?", new String[]{file.getAbsolutePath()}, null)) {
            return cursor.getCount() > 0;
        }
    }

    /** The toolbar or action-mode button of a menu item, as the screen shows it. */
    private static View menuItem(Activity activity, int id) {
        return find(activity.getWindow().getDecorView(), id);
    }

    /**
     * A depth-first search that returns the first item view whose menu item has this id, or null
     * when none does.
     */
    private static View find(View view, int id) {
        if (view instanceof MenuView.ItemView && ((MenuView.ItemView) view).getItemData().getItemId() == id) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Text of the view with this id in any window (popups included). */
    private static String windowText(int id) {
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View view = WindowManagerGlobal.getInstance().getRootView(name).findViewById(id);
            if (view != null && view.isShown()) return ((TextView) view).getText().toString();
        }
        return null;
    }

    /**
     * Reads the X scale term of the 3×3 matrix; with uniform zoom it equals the zoom factor.
     */
    private static float scale(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Writes a 64×48 single-colour JPEG at quality 90, creating the album folder first, and
     * returns the same File.
     */
    private static File photo(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
