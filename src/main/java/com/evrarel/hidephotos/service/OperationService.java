/*
 * Runs queued file-copy task groups in the background as a foreground service and mirrors their
 * progress in one notification. Each start command loads the tasks stored under the intent's group
 * key and queues them as one group. addTaskList appends the group and starts or restarts a RunTask
 * worker, up to maxThreads. Workers pull groups in order through takeNextGroup, which advances
 * nextGroupIndex under the service lock, and they call stopIfIdle when the queue runs out.
 * Progress returns through the TaskListener callbacks, each of which recomputes totals from the
 * whole group and reposts the notification; workers reach the service only through the static
 * instance, which exists between onCreate and onDestroy.
 */
package com.evrarel.hidephotos.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.evrarel.frame.util.Logger;
import com.evrarel.hidephotos.R;
import com.evrarel.hidephotos.bean.TaskBean;
import com.evrarel.hidephotos.database.service.TaskService;
import com.evrarel.hidephotos.listener.TaskListener;
import com.evrarel.hidephotos.listener.TaskListenerManager;
import com.evrarel.hidephotos.utils.ThreadPoolUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Foreground service that runs queued task groups on RunTask workers and shows their progress in a
 * notification. It registers itself as a TaskListener once, when created.
 */
public class OperationService
        extends Service
        implements TaskListener
{

    /**
     * Store for tasks; here it is used only to load the group named in a start intent.
     */
    private TaskService taskService = new TaskService();

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Recomputed by computeProgress and read only by updateNotification; maxProgress is fixed at
     * 100 once any non-empty list arrives, so progress is a percentage.
     */
    private int progress;
    private int maxProgress;
    private float totalBytes;
    private float doneBytes;
    private int taskCount;
    private int activeCount;
    private int finishedCount;

    /**
     * groupCount mirrors taskGroups.size() and nextGroupIndex is the next group to hand out; both
     * change under the service lock. Groups are never removed while the service lives, so
     * taskGroups only grows until onDestroy replaces it.
     */
    public Integer groupCount = 0;
    public Integer nextGroupIndex = 0;
    public ArrayList<ArrayList<TaskBean>> taskGroups = new ArrayList<>();

    /**
     * Set in onCreate and cleared in onDestroy; RunTask stops taking groups once this is null.
     */
    private static OperationService instance = null;

    public static OperationService getInstance()
    {
        return instance;
    }

    /**
     * Caps how many RunTask workers are created; with 1, a single worker handles every group in
     * turn. runningTasks keeps workers after they finish, so its size counts workers ever made,
     * not busy ones.
     */
    public int maxThreads = 1;
    public ArrayList<RunTask> runningTasks = new ArrayList<>();

    @Nullable @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public void onCreate()
    {
        super.onCreate();
        instance = this;
        TaskListenerManager.getInstance().addListener(this);
    }

    @Override public void onDestroy()
    {
        super.onDestroy();

        // Clearing each worker's flag makes its loop return at its next isRunning check, between
        // tasks or between 1 MB chunks of a copy.
        if (runningTasks.size() > 0) {
            for (RunTask runTask : runningTasks) {
                runTask.setRunning(false);
            }
        }

        groupCount = 0;
        nextGroupIndex = 0;
        taskGroups = new ArrayList<>();
        runningTasks = new ArrayList<>();

        // Nulling the instance also ends the worker while-loops, which stop once getInstance
        // returns null.
        instance = null;

        TaskListenerManager.getInstance().removeListener(this);
        TaskListenerManager.getInstance().notifyServiceDestroyed();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        int result = super.onStartCommand(intent, flags, startId);
        Notification notification = createNotificationBuilder().build();
        // Called on every start, before the intent is read, so the service is in the foreground
        // even when no tasks are found; updateNotification reposts under the same id 1001, so
        // progress replaces this notification.
        startForeground(1001, notification);
        Logger.log("OperationService onStartCommand");
        // A null intent, an empty key or a group with no stored tasks queues nothing.
        if (intent != null) {
            String groupKey = intent.getStringExtra("intent_group_key");
            if (!TextUtils.isEmpty(groupKey)) {
                HashMap<String, Object> args = new HashMap<>();
                args.put("group_key", groupKey);
                ArrayList<TaskBean> tasks = taskService.queryTasks(args);
                if (tasks != null && tasks.size() > 0) {
                    addTaskList(tasks);
                }
            }
        }

        return result;
    }

    private void updateNotification(String taskId, ArrayList<TaskBean> taskList)
    {
        // Manager and builder are made on the first progress event and reused, so later events
        // only change progress and text.
        if (notificationManager == null || notificationBuilder == null) {
            notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = createNotificationBuilder();
        }
        computeProgress(taskList);
        notificationBuilder.setProgress(maxProgress, progress, false);
        // Counts tasks no longer running against the group size; one completed and one failed of
        // five shows 2/5.
        notificationBuilder.setContentText((activeCount + finishedCount) + "/" + taskCount);
        notificationManager.notify(1001, notificationBuilder.build());
    }

    /**
     * Since API 26 a notification needs a channel, or startForeground fails.
     */
    private NotificationCompat.Builder createNotificationBuilder()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("operation", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, "operation")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name));
    }

    /**
     * Recomputes everything from the whole list on each event. A running task counts the bytes
     * done so far, a completed one counts as active, and a failed one counts as finished with its
     * full size. A null or empty list keeps the previous values.
     */
    private void computeProgress(ArrayList<TaskBean> taskList)
    {
        if (taskList != null && taskList.size() > 0) {
            totalBytes = 0;
            doneBytes = 0;
            maxProgress = 100;
            activeCount = 0;
            finishedCount = 0;
            taskCount = taskList.size();
            for (TaskBean taskBean : taskList) {
                totalBytes = totalBytes + taskBean.totalSize;
                // Running is tested first, so the next branch only takes states below failed that
                // are not running.
                if (taskBean.state == TaskBean.STATE_TASKBEAN_ING) {
                    doneBytes = doneBytes + taskBean.finishSize;
                } else if (taskBean.state < TaskBean.STATE_TASKBEAN_FAILED) {
                    activeCount++;
                    doneBytes = doneBytes + taskBean.finishSize;
                } else if (taskBean.state >= TaskBean.STATE_TASKBEAN_FAILED) {
                    finishedCount++;
                    doneBytes = doneBytes + taskBean.totalSize;
                }
            }

            // Example: sizes 100 and 300, the first failed and the second running with 50 done,
            // give 150 / 400 * 100 = 37.5, cut to 37; sizes summing to zero give NaN, which casts
            // to 0.
            progress = (int) (doneBytes / totalBytes * maxProgress);
            if (progress > maxProgress) {
                progress = maxProgress;
            }
        }
    }

    @Override public void onServiceDestroy()
    {

    }

    @Override public void onStartTaskList(String taskId, ArrayList<TaskBean> taskList)
    {
        updateNotification(taskId, taskList);
    }

    @Override public void onRunSingleTask(String taskId, TaskBean taskBean, ArrayList<TaskBean> taskList)
    {
        updateNotification(taskId, taskList);
    }

    @Override public void onFinishSingleTask(String taskId, TaskBean taskBean, ArrayList<TaskBean> taskList)
    {
        updateNotification(taskId, taskList);
    }

    @Override public void onFinishTaskList(String taskId, int result, ArrayList<TaskBean> taskList)
    {
        updateNotification(taskId, taskList);
    }

    /**
     * Only workers with this id that are still running are cancelled, and each cancel blocks the
     * caller for about 100 ms; an unknown id does nothing.
     */
    public void cancelTask(String taskId)
    {
        if(runningTasks.size() > 0) {
            for (RunTask runTask : runningTasks) {
                if(runTask.getTaskId().equals(taskId) && runTask.isRunning()) {
                    runTask.cancel();
                }
            }
        }
    }

    /**
     * The list is copied, so later changes to the caller's list don't reach the queue.
     */
    public void addTaskList(ArrayList<TaskBean> taskList)
    {

        synchronized (this){
            ArrayList<TaskBean> tasks = new ArrayList<>();
            tasks.addAll(taskList);
            taskGroups.add(tasks);
            groupCount = taskGroups.size();
        }

        // Below the cap a new worker is made and submitted; at the cap, each idle worker is
        // submitted again so it resumes pulling groups, while a busy worker picks up the new group
        // when its current one ends.
        if(runningTasks.size() < maxThreads) {
            RunTask task = new RunTask();
            runningTasks.add(task);
            ThreadPoolUtils.getInstance().execute(task);
        } else if(runningTasks.size() > 0) {
            for (RunTask runTask : runningTasks) {
                if(!runTask.isRunning()) {
                    ThreadPoolUtils.getInstance().execute(runTask);
                }
            }
        }
    }

    /**
     * Returns null once every queued group has been handed out, which ends the worker's loop.
     */
    public ArrayList<TaskBean> takeNextGroup()
    {
        ArrayList<TaskBean> group = null;

        synchronized (this) {
            if(nextGroupIndex < groupCount) {
                group = taskGroups.get(nextGroupIndex);
                nextGroupIndex++;
            }
        }

        return group;
    }

    /**
     * A group still waiting keeps the service alive; otherwise it stops only when no worker
     * reports running.
     */
    public void stopIfIdle()
    {
        synchronized (this){
            if(nextGroupIndex < groupCount) return;
            boolean running = false;
            for (RunTask runTask : runningTasks) {
                if(runTask.isRunning()) {
                    running = true;
                    break;
                }
            }

            if(!running) {
                stopSelf();
            }
        }
    }
}
