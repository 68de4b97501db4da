package com.evrarel.hidephotos.database.service;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evrarel.hidephotos.basic.BasicApplication;
import com.evrarel.hidephotos.basic.RI;
import com.evrarel.hidephotos.bean.MediaBean;
import com.evrarel.hidephotos.bean.TaskBean;
import com.evrarel.hidephotos.database.DoDB;
import com.evrarel.hidephotos.database.dao.MediaDao;
import com.evrarel.hidephotos.database.dao.TaskDao;
import com.evrarel.hidephotos.utils.SystemMediaUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class TaskService {
    private TaskDao taskDao = new TaskDao();
    private MediaDao mediaDao = new MediaDao();

    public TaskService() {
    }

    /**
     * Returns the state stored for the task. If anything throws, the transaction rolls back,
     * nothing is stored, and STATE_TASKBEAN_FAILED is returned.
     */
    public int runTask(TaskBean task, MediaBean parentMedia, MediaBean childMedia) {
        int state = TaskBean.STATE_TASKBEAN_FAILED;
        SQLiteDatabase db = DoDB.getDatabase();
        db.beginTransaction();
        try {
            File sourceFile = new File(task.sourcePath);
            File targetFile = new File(task.targetPath);
            File tmpTargetFile = new File(RI.tempPath(task.targetPath));

            // the temporary copy is complete once it is at least as large as the source
            if (sourceFile.exists() && tmpTargetFile.exists() && tmpTargetFile.length() >= sourceFile.length()) {
                // For a visible child, the copy goes to the encrypted-file path derived from
                // fileEncrypt (known only once the copy is complete), not to task.targetPath.
                if (childMedia.showType == MediaBean.ShowType.visible) {
                    targetFile = new File(RI.getInternalFilePath(BasicApplication.getInstance(),childMedia.fileEncrypt));
                }

                // On a name clash, a visible child deletes the existing file. If a record with the
                // same data and fileEncrypt exists, that record and its temp file are removed and
                // the path is reused. Otherwise a unique name from RI.uniqueFile is used.
                if (targetFile.exists()) {

                    boolean recordRemoved = false;

                    if (childMedia.showType == MediaBean.ShowType.visible) {

                        targetFile.delete();

                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("_data", childMedia.data);
                        hashMap.put("file_encrypt", childMedia.fileEncrypt);

                        ArrayList<MediaBean> mediaList = mediaDao.queryMedia(db, hashMap);
                        if (mediaList != null && mediaList.size() > 0) {
                            MediaBean media = mediaList.get(0);
                            File file = new File(media.tempData);
                            if (file.exists()) {
                                file.delete();
                            }

                            mediaDao.deleteMedia(db, media);
                            recordRemoved = true;
                        }
                    }

                    if (!recordRemoved) {
                        targetFile = RI.uniqueFile(targetFile.getAbsolutePath(), 0);
                    }
                }

                // The temp file is removed only after the copy. If the copy throws, it stays for
                // the next run.
                RI.copyFile(tmpTargetFile, targetFile);

                if (tmpTargetFile.exists()) {
                    tmpTargetFile.delete();
                }

                if (childMedia.showType == MediaBean.ShowType.visible) {
                    String truncatedData = RI.truncateFileName(childMedia.data);

                    if (TextUtils.isEmpty(childMedia.tempData)) {
                        childMedia.tempData = RI.encodeFileName(truncatedData, childMedia.mimeType);
                    }

                    // The system-side unhide runs only when the child is the parent item itself.
                    // "pref_local_backup" defaults to true, which moves the original to its backup path.
                    if (childMedia.data.equals(parentMedia.data)) {
                        if (RI.getBooleanPreference(BasicApplication.getInstance(), "pref_local_backup", true)) {
                            SystemMediaUtil.getInstance().hideMedia(BasicApplication.getInstance(), childMedia);
                        } else {
                            SystemMediaUtil.getInstance().deleteMedia(BasicApplication.getInstance(), childMedia);
                        }
                    }

                    if (!truncatedData.equals(childMedia.data)) {
                        File truncatedFile = new File(truncatedData);
                        childMedia.data = truncatedFile.getAbsolutePath();
                        childMedia.title = truncatedFile.getName();
                        childMedia.displayName = truncatedFile.getName();
                    }

                    // Delete and re-insert so the stored record carries the rewritten data, title,
                    // displayName and tempData.
                    mediaDao.deleteMedia(db, childMedia);
                    mediaDao.insertMedia(db, childMedia);
                } else {
                    // The old record is removed before the restored file is scanned, and data is
                    // pointed at the resolved target path.
                    mediaDao.deleteMedia(db, childMedia);

                    String truncatedTarget = RI.truncateFileName(targetFile.getAbsolutePath());

                    if (!truncatedTarget.equals(childMedia.data)) {
                        File truncatedFile = new File(truncatedTarget);
                        childMedia.data = truncatedFile.getAbsolutePath();
                        childMedia.title = truncatedFile.getName();
                        childMedia.displayName = truncatedFile.getName();
                    }

                    SystemMediaUtil.getInstance().scanMedia(BasicApplication.getInstance(), childMedia);

                    if (!TextUtils.isEmpty(childMedia.tempData)) {
                        File file = new File(childMedia.tempData);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }

                if (childMedia.showType == MediaBean.ShowType.visible) {
                    // Visible: completed and the source is deleted only when the child resolves to
                    // the parent's data. Otherwise the source is kept, with a warning.
                    if (childMedia.data.equals(RI.truncateFileName(parentMedia.data))) {
                        task.state = TaskBean.STATE_TASKBEAN_COMPLETED;
                        if (sourceFile.exists()) {
                            sourceFile.delete();
                        }
                    } else {
                        task.state = TaskBean.STATE_TASKBEAN_WARN_DELETE_SOURCE;
                    }
                } else {
                    task.state = TaskBean.STATE_TASKBEAN_COMPLETED;
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("file_encrypt", childMedia.fileEncrypt);

                    // The hidden source stays while any record still refers to the same
                    // fileEncrypt.
                    if (mediaDao.countMedia(db, hashMap) < 1) {
                        if (sourceFile.exists()) {
                            sourceFile.delete();
                        }
                    }
                }
            } else if (!sourceFile.exists()) {
                task.state = TaskBean.STATE_TASKBEAN_FAILED_SOURCE_NOT_FOUND;
                if (tmpTargetFile.exists()) {
                    tmpTargetFile.delete();
                }
            } else if (sourceFile.length() > RI.getAvailableStorage()) {
                task.state = TaskBean.STATE_TASKBEAN_FAILED_NOT_ENOUGH_SPACE;
            } else {
                task.state = TaskBean.STATE_TASKBEAN_FAILED;
            }
            // Every run stamps updateTime, which queryTasks uses for ordering.
            task.updateTime = System.currentTimeMillis();
            taskDao.updateTask(db,task);
            state = task.state;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return state;
    }


    public ArrayList<TaskBean> queryTasks(HashMap<String, Object> hashMap) {

        SQLiteDatabase db = DoDB.getDatabase();
        return taskDao.queryTasks(db, hashMap);
    }

    public void deleteTasksByGroup(String groupKey) {
        SQLiteDatabase db = DoDB.getDatabase();

        taskDao.deleteTasksByGroupKey(db, groupKey);
    }

    /**
     * No transaction. Returns false only if the update throws, and always overwrites updateTime
     * with the current time.
     */
    public boolean updateTask(TaskBean bean) {

        SQLiteDatabase db = DoDB.getDatabase();
        boolean success = true;
        try {
            bean.updateTime = System.currentTimeMillis();

            taskDao.updateTask(db,bean);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * All or nothing. A null list throws inside the try and returns false. An empty list commits
     * nothing and returns true.
     */
    public boolean insertTasks( ArrayList<TaskBean> taskList) {
        SQLiteDatabase db = DoDB.getDatabase();
        db.beginTransaction();
        boolean success = false;
        try {
            for (TaskBean bean : taskList) {
                taskDao.insertTask(db,bean);
            }
            db.setTransactionSuccessful();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return success;
    }

    public void deleteTask(TaskBean task) {
        SQLiteDatabase db = DoDB.getDatabase();

        taskDao.deleteTaskByKey(db, task.key);
    }

    /**
     * Partial copies (temp files) are deleted for every task in the group that is not completed.
     * File deletions remain even if the row deletion rolls back.
     */
    public boolean deleteGroupWithFiles(String groupKey) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("group_key", groupKey);

        SQLiteDatabase db = DoDB.getDatabase();
        db.beginTransaction();
        boolean success = false;
        try {
            ArrayList<TaskBean> taskList = taskDao.queryTasks(db, hashMap);
            if (taskList != null && taskList.size() > 0) {
                for (TaskBean task : taskList) {
                    File targetFile = new File(RI.tempPath(task.targetPath));
                    if (task.state != TaskBean.STATE_TASKBEAN_COMPLETED) {
                        if (targetFile.exists()) {
                            targetFile.delete();
                        }
                    }
                }
            }

            taskDao.deleteTasksByGroupKey(db, groupKey);

            db.setTransactionSuccessful();
            success = true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return success;
    }
}
