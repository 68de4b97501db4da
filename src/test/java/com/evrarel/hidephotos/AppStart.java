/*
 * Drives a full app start under Robolectric as a single test. TestApp.setUp prepares the
 * application, copyMedia seeds external storage from an optional directory, TestApp.launch brings
 * up MainActivity, and print dumps every window's text tree and a composite bitmap. Media is
 * copied before launch so that it is already on storage when the app starts. NATIVE graphics mode
 * makes draw produce real pixels in the PNG.
 */
package com.evrarel.hidephotos;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.evrarel.hidephotos.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The app's start, as a phone runs it (not a test; run it by name, see README):
 * installs the stand-ins, copies the photos and videos of -Dmedia.dir into the emulated external
 * storage, starts the launcher activity, grants the storage permission at its prompt, runs the
 * services the app starts, and prints what the screen shows (texts, and a PNG at -Dscreen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = TestApp.setUp();
        String mediaDir = System.getProperty("media.dir");
        // Without -Dmedia.dir, storage stays as TestApp.setUp left it.
        if (mediaDir != null) copyMedia(new File(mediaDir));
        MainActivity activity = TestApp.launch(app);
        // With no -Dscreen.png, the image goes to target/screen.png, relative to the working
        // directory.
        print(activity, System.getProperty("screen.png", "target/screen.png"));
    }

    private static void copyMedia(File source) throws IOException {
        File root = Environment.getExternalStorageDirectory();
        File[] entries = source.listFiles();
        // listFiles returns null when the path is missing or is not a directory; then nothing is
        // copied.
        if (entries == null) return;
        for (File entry : entries) {
            if (entry.isDirectory()) {
                // A subfolder named Camera goes to DCIM/Camera, and any other, say Screenshots,
                // goes to Pictures/Screenshots. Only its plain files are copied, one level deep.
                File target = new File(root, (entry.getName().equals("Camera") ? "DCIM/" : "Pictures/") + entry.getName());
                target.mkdirs();
                File[] files = entry.listFiles();
                if (files == null) continue;
                for (File file : files) {
                    // REPLACE_EXISTING lets repeated runs overwrite earlier copies instead of
                    // failing.
                    if (file.isFile()) Files.copy(file.toPath(), new File(target, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } else {
                // Loose files at the top of the source all land in DCIM/Camera.
                File target = new File(root, "DCIM/Camera");
                target.mkdirs();
                Files.copy(entry.toPath(), new File(target, entry.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Prints each window's texts (those not shown marked "(hidden)") and draws all windows into one PNG. */
    static void print(Activity activity, String png) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The bitmap is sized to the activity's decor view, at least 1×1 because createBitmap
        // rejects zero sizes. Parts of windows reaching past it are clipped.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Each root view, including dialogs and popups, is drawn at its screen offset, so
        // overlapping windows stack in the order they are listed.
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            System.out.println("== window " + root.getClass().getSimpleName());
            printTexts(root, "  ", false);
            int[] location = new int[2];
            root.getLocationOnScreen(location);
            // save and restore undo the translate, so each window's offset is measured from the
            // origin.
            canvas.save();
            canvas.translate(location[0], location[1]);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen drawn to " + new File(png).getAbsolutePath());
    }

    private static void printTexts(View view, String indent, boolean hidden) {
        // Once an ancestor is not VISIBLE, every descendant is marked hidden, even one whose own
        // visibility is VISIBLE.
        hidden |= view.getVisibility() != View.VISIBLE;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + (hidden ? "(hidden) " : "") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent, hidden);
        }
    }
}
