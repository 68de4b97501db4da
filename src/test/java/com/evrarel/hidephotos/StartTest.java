/*
 * Builds a shared-storage tree with two JPEG photos in DCIM/Camera and an empty video in
 * Pictures/Trips, then launches the app through TestApp as a user would. It then checks the
 * gallery title, that the two folders appear as exactly two albums, that the Camera album has a
 * cover, that the long-press tip popup is showing, and that the drawer adapter holds six rows.
 */
package com.evrarel.hidephotos;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrarel.hidephotos.activity.MainActivity;
import com.evrarel.hidephotos.custom.LongClickTipDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startShowsTheGalleryAlbumsWithCoversTheTipAndTheDrawerRows() throws Exception {
        Application app = TestApp.setUp();
        File root = Environment.getExternalStorageDirectory();
        photo(new File(root, "DCIM/Camera/a.jpg"), Color.RED);
        photo(new File(root, "DCIM/Camera/b.jpg"), Color.GREEN);
        File video = new File(root, "Pictures/Trips/c.mp4");
        video.getParentFile().mkdirs();
        // The video has zero bytes and still has to form the Trips album.
        new FileOutputStream(video).close();

        MainActivity activity = TestApp.launch(app);

        assertEquals("Gallery", ((Toolbar) activity.findViewById(R.id.action_toolbar)).getTitle().toString());
        RecyclerView albums = (RecyclerView) activity.findViewById(R.id.fragment_main_recyclerview);
        assertEquals(2, albums.getChildCount());
        for (int i = 0; i < 2; i++) {
            String name = ((TextView) albums.getChildAt(i).findViewById(R.id.fragment_pick_item_bucket_text)).getText().toString();
            assertTrue(name, name.equals("Camera") || name.equals("Trips"));
        }
        // Album order is not assumed, so the Camera row is found by its label before its cover is
        // checked.
        ImageView cameraCover = (ImageView) albums.getChildAt(name(albums, 0).equals("Camera") ? 0 : 1)
                .findViewById(R.id.fragment_pick_item_bucket_image);
        assertNotNull(cameraCover.getDrawable());

        PopupWindow tip = shadowOf(app).getLatestPopupWindow();
        assertTrue(tip instanceof LongClickTipDialog && tip.isShowing());
        assertEquals(6, ((RecyclerView) activity.findViewById(R.id.activity_setting_left_recyclerview)).getAdapter().getItemCount());
    }

    private static String name(RecyclerView albums, int index) {
        return ((TextView) albums.getChildAt(index).findViewById(R.id.fragment_pick_item_bucket_text)).getText().toString();
    }

    private static void photo(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        // Each photo is a 32×24 bitmap filled with a single colour and written as a JPEG at
        // quality 90.
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
