// Stand-in for Google Play services' com.google.android.gms.drive.events.DriveEventService (not
// served): the app's subclass, declared in its manifest for action
// com.google.android.gms.drive.events.HANDLE_EVENT, receives completion events. deliver() is the
// stand-in's way in: as an upload that takes time, the event comes UPLOAD_MILLIS after the call
// (after createFile has handed back its result and the app has written its row); then it finds that
// subclass through the PackageManager, as Google Play services does, and hands it the event on the
// main thread.
package com.google.android.gms.drive.events;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class DriveEventService extends Service {

    private static final String ACTION_HANDLE_EVENT = "com.google.android.gms.drive.events.HANDLE_EVENT";

    /** How long an upload takes before its completion event comes. */
    private static final long UPLOAD_MILLIS = 1000;

    private static final Timer UPLOADS = new Timer("drive-standin-uploads", true);

    /**
     * Left undismissed unless a subclass handles it.
     */
    public void onCompletion(CompletionEvent event) {
    }

    /**
     * Events come through deliver(), not through a binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void deliver(final Context context, final CompletionEvent event) {
        final Handler main = new Handler(Looper.getMainLooper());
        UPLOADS.schedule(new TimerTask() {
            @Override
            public void run() {
                main.post(handle(context, event));
            }
        }, UPLOAD_MILLIS);
    }

    private static Runnable handle(final Context context, final CompletionEvent event) {
        return new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ACTION_HANDLE_EVENT).setPackage(context.getPackageName());
                List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
                for (ResolveInfo info : services) {
                    try {
                        // The service is made with newInstance rather than by Android. Because
                        // attach() never runs, getApplication() returns null in the subclass.
                        DriveEventService service = (DriveEventService) context.getClassLoader()
                                .loadClass(info.serviceInfo.name).newInstance();
                        service.attachBaseContext(context);
                        // A fresh instance is created and destroyed for each event, so no state
                        // survives from one event to the next, unlike a running system service.
                        service.onCreate();
                        service.onCompletion(event);
                        service.onDestroy();
                    } catch (ReflectiveOperationException | ClassCastException e) {
                        Log.w("DriveEventService", "cannot run " + info.serviceInfo.name, e);
                    }
                }
            }
        };
    }
}
