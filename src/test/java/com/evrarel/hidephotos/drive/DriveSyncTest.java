package com.evrarel.hidephotos.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.evrarel.hidephotos.TestApp;
import com.evrarel.hidephotos.bean.MediaBean;
import com.evrarel.hidephotos.database.DoDB;
import com.evrarel.hidephotos.database.service.MediaService;
import com.evrarel.hidephotos.drive.listener.sync.SyncListener;
import com.evrarel.hidephotos.drive.listener.sync.SyncListenerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** A sync pass uploads a hidden file to the Drive stand-in; on an empty database it comes back. */
@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {

    private static final byte[] BYTES = "hidden bytes for the cloud".getBytes();

    @Rule
    public TemporaryFolder driveFolder = new TemporaryFolder();

    private Application app;
    private final Semaphore passes = new Semaphore(0);
    private final SyncListener listener = new SyncListener() {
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
        System.setProperty("drive.standin.dir", driveFolder.getRoot().getAbsolutePath());
        SyncListenerManager.getInstance().addListener(listener);
    }

    @After
    public void tearDown() {
        SyncListenerManager.getInstance().removeListener(listener);
        System.clearProperty("drive.standin.dir");
    }

    @Test
    public void uploadsAHiddenFileAndDownloadsItBackOnAnEmptyDatabase() throws Exception {
        File privateFile = new File(app.getFilesDir(), new BigInteger(1, MessageDigest.getInstance("MD5").digest(BYTES)).toString(16));
        Files.write(privateFile.toPath(), BYTES);
        MediaBean hidden = new MediaBean();
        hidden.data = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/b.jpg").getAbsolutePath();
        hidden.fileEncrypt = privateFile.getName();
        hidden.size = BYTES.length;
        hidden.displayName = "b.jpg";
        hidden.mimeType = "image/jpeg";
        hidden.bucketPath = new File(hidden.data).getParent();
        hidden.bucketDisplayName = "Camera";
        new MediaService().addMedia(hidden);
        ServiceController<GoogleDriveSyncService> controller = Robolectric.buildService(GoogleDriveSyncService.class).create();

        syncPass(controller);

        File[] uploaded = driveFolder.getRoot().listFiles((dir, name) -> name.endsWith(".bin"));
        assertEquals(1, uploaded.length);
        assertArrayEquals(BYTES, Files.readAllBytes(uploaded[0].toPath()));
        assertTrue(MediaBean.isResourceIdValid(new MediaService().queryMedia(null).get(0).dataResourceId));

        // The app's data is lost, as on a new install.
        DoDB.getDatabase().delete("media", null, null);
        privateFile.delete();

        syncPass(controller);

        ArrayList<MediaBean> rows = new MediaService().queryMedia(null);
        assertEquals(1, rows.size());
        assertEquals(hidden.data, rows.get(0).data);
        assertArrayEquals(BYTES, Files.readAllBytes(privateFile.toPath()));
        controller.destroy();
    }

    /** Connects as the app does before each pass, then starts the service and waits for the pass. */
    private void syncPass(ServiceController<GoogleDriveSyncService> controller) throws Exception {
        GoogleDriveUtils.getInstance().connectWithCallbacks(app, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        controller.startCommand(0, 1);
        assertTrue(passes.tryAcquire(10, TimeUnit.SECONDS));
        // The upload's completion event comes on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
