/*
 * Worker that drains the service's group queue, handling each group's tasks in order on one
 * thread. For each task it tries to get a complete temp copy of the source, either by renaming a
 * local backup of the same length or by a resumable copy that hashes the whole source with MD5,
 * then hands source and target media to TaskService.runTask for the result. Progress is stored and
 * broadcast through TaskListenerManager. The running flag is shared with OperationService and
 * cancel, which clear it to stop the loops; when the queue is empty the worker clears it and asks
 * the service to stop if idle.
 */
package com.evrarel.hidephotos.service;

import android.text.TextUtils;

import com.evrarel.hidephotos.basic.BasicApplication;
import com.evrarel.hidephotos.basic.RI;
import com.evrarel.hidephotos.bean.MediaBean;
import com.evrarel.hidephotos.bean.TaskBean;
import com.evrarel.hidephotos.database.service.TaskService;
import com.evrarel.hidephotos.drive.GoogleDriveUtils;
import com.evrarel.hidephotos.listener.TaskListenerManager;
import com.evrarel.security.Md5;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.UUID;

public class RunTask implements Runnable
{
    private ArrayList<TaskBean> taskList;
    private TaskBean currentTask;
    private MediaBean currentMedia;
    private MediaBean targetMedia;

    private TaskService taskService = new TaskService();
    /**
     * Created on the first copy and reset for each later one, so one MD5 instance serves every
     * task of this worker.
     */
    private MessageDigest digest = null;
    /**
     * Bytes copied since progress was last stored; drives the 10 MB store-and-notify throttle and
     * is cleared only after a successful store.
     */
    private long bytesSinceUpdate;
    /**
     * Set at the start of run and cleared by setRunning, cancel or the end of run; the loops poll
     * it to stop.
     */
    private boolean running = false;
    /**
     * Highest result in the current group. It is reset for each group.
     */
    private int highestResult = 1;
    /**
     * Random per worker; tags every listener event and is what cancelTask matches.
     */
    private String taskId;

    public RunTask() {
        taskId = UUID.randomUUID().toString();
    }

    /**
     * Called at the start of each group so the previous group's task, throttle count and result
     * don't carry over.
     */
    private void resetState() {
        currentTask = null;
        bytesSinceUpdate = 0;
        highestResult = TaskBean.STATE_TASKBEAN_ING;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Runs on the caller's thread. The 100 ms pause lets the worker, which checks the flag per 1
     * MB chunk, leave its copy loop before the temp file is touched.
     */
    public void cancel() {
        setRunning(false);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // No task yet when cancelled as a group starts.
        if (currentTask == null) {
            return;
        }
        // A task not done (still running, or failed) loses its partial copy. It is then stored as
        // running with nothing done.
        File tempFile = new File(RI.tempPath(currentTask.targetPath));
        if((currentTask.state == TaskBean.STATE_TASKBEAN_ING || currentTask.state >= TaskBean.STATE_TASKBEAN_FAILED) && tempFile.exists()) {
            tempFile.delete();
            currentTask.state = TaskBean.STATE_TASKBEAN_ING;
            currentTask.finishSize = 0;
            taskService.updateTask(currentTask);
        }
    }

    @Override public void run()
    {
        setRunning(true);
        // The assignment in the condition fetches the next group; the loop ends when the service
        // is gone or its queue is exhausted.
        while(OperationService.getInstance() != null && (taskList = OperationService.getInstance().takeNextGroup()) != null) {
            // An empty group is skipped with no listener events.
            if(taskList != null && taskList.size() > 0) {
                resetState();
                TaskListenerManager.getInstance().notifyTaskListStarted(taskId, taskList);
                for (int i = 0; i < taskList.size(); ++i) {
                    // Returning here skips the end of run, so setRunning(false) and stopIfIdle are
                    // not called; the flag is already false in this case.
                    if(!isRunning()) {
                        return;
                    }

                    currentTask = taskList.get(i);
                    boolean hasTempDataFinished = false;

                    // The task's tag carries the source media; when cloneToSdcard gives null the
                    // target is the source media itself.
                    currentMedia = (MediaBean)currentTask.tag;
                    targetMedia = MediaBean.cloneToSdcard(currentMedia);
                    if(targetMedia == null) {
                        targetMedia = currentMedia;
                    }

                    File sourceFile = new File(currentTask.sourcePath);
                    File destFile = new File(currentTask.targetPath);
                    File tempFile = new File(RI.tempPath(currentTask.targetPath));

                    // With local backup on, which is the default when the preference is unset, a
                    // hidden target may already have its data in tempData.
                    if(targetMedia.showType == MediaBean.ShowType.hide
                            && RI.getBooleanPreference(BasicApplication.getInstance(), "pref_local_backup", true)) {
                        File tempDataFile = new File(targetMedia.tempData);
                        // A backup exactly as long as the source is taken as a complete copy and
                        // renamed into the temp path; the flag is true only if the rename
                        // succeeds, and then this task is neither copied nor hashed.
                        if(tempDataFile.exists() && tempDataFile.length() == sourceFile.length()) {
                            if(tempFile.exists()) {
                                tempFile.delete();
                            }

                            hasTempDataFinished = tempDataFile.renameTo(tempFile);
                        }
                    }

                    if(hasTempDataFinished) {
                        currentTask.finishSize = currentTask.totalSize;
                        taskService.updateTask(currentTask);
                    }

                    // Recorded progress is kept only when the temp file is at least that long; 60
                    // MB recorded with a 40 MB temp file restarts at 0.
                    if(!tempFile.exists() || tempFile.length() < currentTask.finishSize) {
                        currentTask.finishSize = 0;
                    }

                    // Copies only when the source exists and the remaining bytes fit in free
                    // storage. For example, a 100 MB source with 60 MB done needs 40 MB free. A
                    // complete temp file copies nothing but is still hashed.
                    if(!hasTempDataFinished && sourceFile.exists()
                            && (sourceFile.length() - currentTask.finishSize) <= RI.getAvailableStorage()) {
                        // 计算MD5
                        if(!tempFile.getParentFile().exists()) {
                            tempFile.getParentFile().mkdirs();
                        }
                        // 清空临时文件
                        if(tempFile.exists() && currentTask.finishSize <= 0) {
                            tempFile.delete();
                        }

                        FileInputStream fis = null;
                        RandomAccessFile raf = null;
                        try {
                            if(digest == null) {
                                digest = MessageDigest.getInstance("MD5");
                            } else {
                                digest.reset();
                            }
                            fis = new FileInputStream(sourceFile);
                            byte[] buf = new byte[1024 * 1024];
                            // The bytes already copied are read and hashed, and the temp file is
                            // sought, so the copy continues at finishSize and the hash covers the
                            // whole file.
                            for(long left = currentTask.finishSize, n; left > 0 && (n = fis.read(buf, 0, (int) Math.min(buf.length, left))) != -1; left -= n) {
                                digest.update(buf, 0, (int) n);
                            }
                            raf = new RandomAccessFile(tempFile, "rw");
                            raf.seek(currentTask.finishSize);
                            // Copies in 1 MB reads until finishSize reaches the source length; for
                            // a complete temp file the body never runs.
                            while((currentTask.finishSize < sourceFile.length())) {
                                int res = fis.read(buf);
                                if(res == -1) {
                                    break;
                                }
                                // The check comes after the read but before the write, so a stop
                                // drops the chunk just read; the finally block still closes both
                                // files.
                                if (!isRunning()) {
                                    return;
                                }

                                digest.update(buf, 0, res);
                                raf.write(buf, 0 , res);

                                currentTask.finishSize += res;
                                bytesSinceUpdate += res;
                                // Stores and notifies when more than 10 MB piled up or the copy is
                                // done; with full 1 MB reads that is every 11th chunk, since 10
                                // chunks equal 10 MB exactly.
                                if(bytesSinceUpdate > 10 * 1024 * 1024 || currentTask.finishSize >= sourceFile.length()) {
                                    // Clamped so the stored value never exceeds the current source
                                    // length.
                                    if(currentTask.finishSize > sourceFile.length()) {
                                        currentTask.finishSize = sourceFile.length();
                                    }
                                    currentTask.updateTime = System.currentTimeMillis();
                                    // If the store fails, bytesSinceUpdate is kept, so the next
                                    // chunk tries again, and no event is sent.
                                    if(taskService.updateTask(currentTask)) {
                                        TaskListenerManager.getInstance().notifySingleTaskRunning(taskId, currentTask, taskList);
                                        bytesSinceUpdate = 0;
                                    }
                                }
                            }

                            // BigInteger drops leading zero digits, so the hex string can be
                            // shorter than 32 characters; both media get the same value.
                            targetMedia.fileEncrypt = new BigInteger(1, digest.digest()).toString(16);
                            currentMedia.fileEncrypt = targetMedia.fileEncrypt;
                        }catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if(fis != null) {
                                try {
                                    fis.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if(raf != null) {
                                try {
                                    raf.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    int result = taskService.runTask(currentTask, currentMedia, targetMedia);
                    // A completed task, warned or not, counts as success here and for the group
                    // check below.
                    if(result != TaskBean.STATE_TASKBEAN_ING && result < TaskBean.STATE_TASKBEAN_FAILED) {
                        // 清除删除操作记录
                        if(targetMedia.showType == MediaBean.ShowType.visible) {
                            // The target's hash and the MD5 of its relative data path key the
                            // Drive delete record it is removed from; a hidden target with a Drive
                            // id is added with its id, hash and path hash.
                            GoogleDriveUtils.removeDeleteId(BasicApplication.getInstance(), targetMedia.fileEncrypt, Md5.encode(RI.toRelativePath(targetMedia.data)));
                        }
                        // 记录删除操作
                        else if(!TextUtils.isEmpty(targetMedia.dataDriveId)) {
                            GoogleDriveUtils.addDeleteId(BasicApplication.getInstance(), targetMedia.dataDriveId, targetMedia.fileEncrypt, targetMedia.pathEncrypt);
                        }
                    }

                    // The group's result is the largest single result, so one failed task
                    // outweighs any number of successes.
                    if(result > highestResult) {
                        highestResult = result;
                    }

                    TaskListenerManager.getInstance().notifySingleTaskFinished(taskId, currentTask, taskList);

                    try {
                        // Pauses 500 ms between tasks, also after the last one.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The group's stored tasks are deleted only when the highest result is a success:
                // not when every task is still running, nor when some task failed.
                if(highestResult != TaskBean.STATE_TASKBEAN_ING && highestResult < TaskBean.STATE_TASKBEAN_FAILED) {
                    // The group is identified by the first task's groupKey.
                    taskService.deleteTasksByGroup(taskList.get(0).groupKey);
                }

                // highestResult is reported as the group's result.
                TaskListenerManager.getInstance().notifyTaskListFinished(taskId, highestResult, taskList);
            }
        }

        // Reached only when no group is left or the service is gone; stopIfIdle then stops the
        // service if no other worker runs.
        setRunning(false);

        if(OperationService.getInstance() != null) {
            OperationService.getInstance().stopIfIdle();
        }
    }
}
