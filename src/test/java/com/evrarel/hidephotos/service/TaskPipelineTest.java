package com.evrarel.hidephotos.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.evrarel.hidephotos.TestApp;
import com.evrarel.hidephotos.bean.MediaBean;
import com.evrarel.hidephotos.bean.TaskBean;
import com.evrarel.hidephotos.database.service.MediaService;
import com.evrarel.hidephotos.database.service.TaskService;
import com.evrarel.hidephotos.utils.SystemMediaUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;

/** Hide and unhide through the task queue, run by OperationService as Android runs it. */
@RunWith(RobolectricTestRunner.class)
public class TaskPipelineTest {

    private static final byte[] BYTES = "not really a jpeg, but bytes to keep".getBytes();

    private Application app;
    private File original;
    private String md5;

    @Before
    public void setUp() throws Exception {
        app = TestApp.setUp();
        original = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/a.jpg");
        original.getParentFile().mkdirs();
        md5 = new BigInteger(1, MessageDigest.getInstance("MD5").digest(BYTES)).toString(16);
    }

    @Test
    public void hideMovesTheFileIntoPrivateStorageUnderItsMd5() throws Exception {
        Files.write(original.toPath(), BYTES);
        MediaBean visible = SystemMediaUtil.getInstance().queryMediaBuckets(app, null).get(0).media_list.get(0);

        run(TaskBean.createFromMedia(app, visible, visible.bucketPath));

        assertArrayEquals(BYTES, Files.readAllBytes(new File(app.getFilesDir(), md5).toPath()));
        ArrayList<MediaBean> rows = new MediaService().queryMedia(null);
        assertEquals(1, rows.size());
        assertEquals(md5, rows.get(0).fileEncrypt);
        assertEquals(original.getAbsolutePath(), rows.get(0).data);
        assertFalse(original.exists());
    }

    @Test
    public void unhidePutsTheFileBackAndDropsTheRow() throws Exception {
        Files.write(new File(app.getFilesDir(), md5).toPath(), BYTES);
        MediaBean hidden = new MediaBean();
        hidden.data = original.getAbsolutePath();
        hidden.fileEncrypt = md5;
        hidden.size = BYTES.length;
        hidden.displayName = original.getName();
        hidden.mimeType = "image/jpeg";
        hidden.bucketPath = original.getParent();
        hidden.bucketDisplayName = "Camera";
        new MediaService().addMedia(hidden);
        hidden = new MediaService().queryMedia(null).get(0);

        run(TaskBean.createFromMedia(app, hidden, hidden.bucketPath));

        assertArrayEquals(BYTES, Files.readAllBytes(original.toPath()));
        assertEquals(0, new MediaService().countMedia(null));
        assertFalse(new File(app.getFilesDir(), md5).exists());
    }

    /** Queues the task, starts the service with its group and waits until the service stops itself. */
    private void run(TaskBean task) throws Exception {
        ArrayList<TaskBean> tasks = new ArrayList<>();
        tasks.add(task);
        assertTrue(new TaskService().insertTasks(tasks));
        Intent intent = new Intent(app, OperationService.class).putExtra("intent_group_key", task.groupKey);
        ServiceController<OperationService> controller =
                Robolectric.buildService(OperationService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 200 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
    }
}
