/*
 * Every case begins with setUp, which installs the device services and a fresh database and then
 * writes back the static state of RI and the app's singletons. Most cases then call launch, which
 * builds the launcher, grants whatever it requests, gives it focus and ends with settle. settle
 * alternates between idling the main looper and running the services the app has started, one at a
 * time through runService, so work passed between threads and services is done before a test
 * asserts.
 */
package com.evrarel.hidephotos;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.evrarel.hidephotos.activity.MainActivity;
import com.evrarel.hidephotos.basic.RI;
import com.evrarel.hidephotos.database.FreshDatabase;
import com.evrarel.hidephotos.drive.GoogleDriveSyncService;
import com.evrarel.hidephotos.drive.GoogleDriveUtils;
import com.evrarel.hidephotos.listener.LocalRestoreListenerManager;
import com.evrarel.hidephotos.listener.TaskListenerManager;
import com.evrarel.hidephotos.service.OperationService;
import com.evrarel.hidephotos.utils.LocalBackupUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as a phone runs it, for the start and the tests: a fresh device and app state, the
 * launcher started with the storage permission granted at its prompt, and the main looper and the
 * started services run until nothing is left.
 */
public final class TestApp {

    private TestApp() {
    }

    /**
     * Robolectric keeps static fields from test to test while giving each a new application: the
     * app's process-wide state goes back to what a new process has.
     */
    public static Application setUp() throws Exception {
        // The application Robolectric created for this test; everything below is installed into it
        // or reset around it.
        Application app = RuntimeEnvironment.getApplication();
        StandIns.install(app);
        FreshDatabase.open(app);
        RI.activities.clear();
        RI.freshLaunch = true;
        RI.exiting = false;
        RI.resetOnNextStart = true;
        RI.running = true;
        RI.startedCount = 0;
        // These fields are written by reflection using their names; if one is renamed,
        // getDeclaredField throws NoSuchFieldException and every test fails in setUp.
        setStatic(GoogleDriveUtils.class, "sInstance", null);
        setStatic(LocalBackupUtils.class, "restoreRunning", false);
        setStatic(LocalBackupUtils.class, "backupRunning", false);
        setStatic(LocalBackupUtils.class, "changed", false);
        setStatic(LocalRestoreListenerManager.class, "instance", null);
        setStatic(GoogleDriveSyncService.class, "instance", null);
        setStatic(TaskListenerManager.class, "instance", null);
        setStatic(OperationService.class, "instance", null);
        return app;
    }

    /** Starts the launcher activity; the user allows storage at the permission prompt. */
    public static MainActivity launch(Application app) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // There is no request when nothing was asked at the prompt; the activity is then used as
        // it was built.
        if (request != null) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // new int[n] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
            // requested permission is reported as granted.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
        // The activity is given window focus, which setup() does not deliver here.
        activity.onWindowFocusChanged(true);
        settle(app);
        return activity;
    }

    /** Runs the main looper and every service the app has started, until nothing is left. */
    public static void settle(Application app) throws Exception {
        // At most 50 rounds, so services that keep starting each other cannot keep settle running
        // forever.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app).getNextStartedService();
            // When nothing is queued, it sleeps 100 ms for background threads and idles again. It
            // returns only once round has reached 10, so an idle app still waits 11 sleeps, about
            // 1.1 s. The peek leaves any service started meanwhile for the next round.
            if (service == null) {
                // Background work (copies, image loads) posts its results to the main thread.
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowOf(app).peekNextStartedService() == null && round >= 10) return;
                continue;
            }
            // One service runs per round, and then the looper is idled again for whatever it
            // posted.
            runService(service);
        }
    }

    /** Creates and starts the service as Android does for startService. */
    @SuppressWarnings("unchecked")
    public static void runService(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // create() and then onStartCommand with flags 0 and start id 1, which is how the first
        // startService call to a service arrives.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
