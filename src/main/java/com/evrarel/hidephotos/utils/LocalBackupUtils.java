/*
 * Keeps hidden media and its copies on external storage in step through two background jobs run on
 * ThreadPoolUtils. The restore job scans external storage for backup copies. It copies each one
 * into internal storage under the name returned by copyFileWithMd5 and inserts a hidden MediaBean
 * for it through MediaService. It then clears pref_check_backup, so it does not run again. The
 * backup job walks every stored MediaBean and writes its internal file out to tempData when no
 * file is there; the static running flags stop a job from starting while an earlier run of it is
 * still marked as running.
 */
package com.evrarel.hidephotos.utils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.evrarel.frame.util.Logger;
import com.evrarel.hidephotos.basic.BasicApplication;
import com.evrarel.hidephotos.basic.MediaFileHelper;
import com.evrarel.hidephotos.bean.MediaBean;
import com.evrarel.hidephotos.database.service.MediaService;
import com.evrarel.hidephotos.listener.LocalRestoreListenerManager;
import com.evrarel.hidephotos.listener.SearchFileListener;
import com.evrarel.security.Md5;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class LocalBackupUtils {
    public static boolean restoreRunning = false;
    private static boolean backupRunning = false;
    /**
     * Set when hidden items were added elsewhere (a cloud download), so the next backup runs at once.
     */
    private static boolean changed = false;

    /**
     * Only schedules the restore job, which does nothing once pref_check_backup has been cleared.
     */
    public static void init() {
        scheduleRestoreFromLocal();
    }

    /**
     * Gives every hidden item its external copy; force, or a change since the last run, skips the
     * three-hour throttle.
     */
    public static void backup(boolean force) {
        scheduleRestoreBackupFiles(force || changed);
        // The flag is cleared as soon as the task is queued, whether or not that queued run later
        // passes its own checks.
        changed = false;
    }

    public static void setChanged(boolean changed) {
        LocalBackupUtils.changed = changed;
    }

    /**
     * Checks permission, the preference and the running flag before queuing, so no task is queued
     * that would do nothing; restoreFromLocalSync checks them again on the pool thread.
     */
    public static void scheduleRestoreFromLocal() {
        if (ActivityCompat.checkSelfPermission(BasicApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && MediaFileHelper.getBooleanPreference(BasicApplication.getInstance(), "pref_check_backup", true)
                && !restoreRunning) {
            ThreadPoolUtils.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    restoreFromLocalSync();
                }
            });
        }
    }

    /**
     * Walks dir depth first and adds each regular file whose name contains name (case-sensitive)
     * to files, calling listener after each add. Directory names are never matched, only descended
     * into. A directory whose listFiles returns null is skipped. Example: name "ab" matches a file
     * "x_ab_1.jpg" but not a folder called "ab".
     */
    public static void searchFiles(File dir, String name, SearchFileListener listener, ArrayList<File> files) {
        if (dir == null) {
            return;
        }
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null && children.length > 0) {
                for (File f : children) {
                    searchFiles(f, name, listener, files);
                }
            }
        } else if (dir.getName().contains(name)) {
            files.add(dir);
            if (listener != null) {
                listener.onFileFound(dir);
            }
        }
    }

    /**
     * Repeated here because permission may have changed between queuing and running.
     */
    private static void restoreFromLocalSync() {
        if (ActivityCompat.checkSelfPermission(BasicApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Logger.debug("checkAndRestoreFromLocalSync start");
        if (MediaFileHelper.getBooleanPreference(BasicApplication.getInstance(), "pref_check_backup", true) && !restoreRunning) {
            // Set before the scan, so a call made while this run is in progress sees the job as
            // running.
            restoreRunning = true;
            LocalRestoreListenerManager.getInstance().notifyRestoreStart();
            File dir = Environment.getExternalStorageDirectory();
            ArrayList<File> files = new ArrayList<>();
            // Backup copies carry this marker in their file names
            searchFiles(dir, "#qazwsxedcrfv#", null, files);
            long total_size = 0;
            for (File f : files) {
                total_size += f.length();
            }
            // If the copies together need more than the free space, nothing is restored. The count
            // preference is set to -1 and pref_check_backup stays true, so a later call tries
            // again. Example: 3 GB of copies with 2 GB free takes this branch.
            if (total_size > MediaFileHelper.getAvailableStorage()) {
                MediaFileHelper.putPreference(BasicApplication.getInstance(), "pref_local_backup_restore_count", -1);
            } else {
                MediaService mediaService = new MediaService();
                ArrayList<MediaBean> media_list = new ArrayList<>();
                for (File f : files) {
                    String[] names = MediaFileHelper.decodeNameParts(f.getAbsolutePath());
                    // decodeNameParts must yield exactly two parts, the original path and the MIME
                    // type; any other result skips the file.
                    if (names != null && names.length == 2) {
                        File ori_file = new File(names[0]);
                        // Entries whose original path resolves inside the app's own data directory
                        // are skipped.
                        if (isInAppDataDir(ori_file)) {
                            continue;
                        }
                        // The copy first goes to a temporary internal file named by the hash of
                        // the original relative path; a leftover file there from an earlier run is
                        // removed first.
                        File temp_file = new File(MediaFileHelper.getInternalFilePath(BasicApplication.getInstance(), Md5.hash(MediaFileHelper.toRelativePath(ori_file.getAbsolutePath()))));
                        if (temp_file.exists()) {
                            temp_file.delete();
                        }
                        String fileEncrypt = MediaFileHelper.copyFileWithMd5(f, temp_file, null);
                        // An empty name from copyFileWithMd5 marks a failed copy; the partial temp
                        // file is removed and the item skipped.
                        if (TextUtils.isEmpty(fileEncrypt)) {
                            if (temp_file.exists()) {
                                temp_file.delete();
                            }
                            continue;
                        }
                        // The temp file is then moved to the name copyFileWithMd5 returned,
                        // replacing any file already there.
                        File dest_file = new File(MediaFileHelper.getInternalFilePath(BasicApplication.getInstance(), fileEncrypt));
                        if (dest_file.exists()) {
                            dest_file.delete();
                        }
                        MediaFileHelper.moveFile(temp_file, dest_file);
                        if (temp_file.exists()) {
                            temp_file.delete();
                        }
                        MediaBean mediaBean = new MediaBean();
                        mediaBean.data = ori_file.getAbsolutePath();
                        mediaBean.fileEncrypt = fileEncrypt;
                        // tempData points at the backup copy itself, so the backup job finds that
                        // file present and does not copy it out again.
                        mediaBean.tempData = f.getAbsolutePath();
                        mediaBean.size = f.length();
                        mediaBean.displayName = ori_file.getName();
                        mediaBean.mimeType = names[1];
                        mediaBean.title = ori_file.getName();
                        mediaBean.dateAdded = System.currentTimeMillis();
                        mediaBean.dateModified = System.currentTimeMillis();
                        mediaBean.dateTaken = System.currentTimeMillis();
                        mediaBean.hideTime = System.currentTimeMillis();
                        mediaBean.bucketPath = f.getParentFile().getAbsolutePath();
                        mediaBean.bucketDisplayName = f.getParentFile().getName();
                        // MIME types starting with "image", such as "image/jpeg", become images;
                        // every other type, such as "video/mp4", becomes video.
                        if (names[1].startsWith("image")) {
                            mediaBean.mediaBeanType = MediaBean.MediaBeanType.image;
                        } else {
                            mediaBean.mediaBeanType = MediaBean.MediaBeanType.video;
                        }
                        mediaBean.showType = MediaBean.ShowType.hide;
                        media_list.add(mediaBean);
                    }
                }
                // Rows are inserted only after every file has been copied.
                for (MediaBean bean : media_list) {
                    mediaService.addMedia(bean);
                }
                // Written only when something was restored, so an earlier value stays when nothing
                // was.
                if (media_list.size() > 0) {
                    MediaFileHelper.putPreference(BasicApplication.getInstance(), "pref_local_backup_restore_count", media_list.size());
                }
                // Cleared only on this path, so the scan repeats until a run finds enough free
                // space.
                MediaFileHelper.putPreference(BasicApplication.getInstance(), "pref_check_backup", false);
                Logger.debug("checkAndRestoreFromLocalSync end");
            }
            // Listeners hear the end on both paths, including the out-of-space one.
            LocalRestoreListenerManager.getInstance().notifyRestoreEnd();
            restoreRunning = false;
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * The data directory itself and anything below it both count. If either path cannot be
     * resolved, returns true, so the caller skips that file.
     */
    private static boolean isInAppDataDir(File file) {
        try {
            String dataDir = new File(BasicApplication.getInstance().getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Queues the task whenever permission is granted; the throttle and the running flag are
     * checked inside the task.
     */
    public static void scheduleRestoreBackupFiles(final boolean force) {
        if (ActivityCompat.checkSelfPermission(BasicApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            ThreadPoolUtils.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    restoreBackupFilesSync(force);
                }
            });
        }
    }

    /**
     * Gives every stored item an external copy at tempData. An empty tempData is first filled from
     * encodeFileName and saved. Then, if no file exists there, the internal file is copied out. lastTime
     * defaults to -1, so the first run always passes the throttle.
     */
    private static void restoreBackupFilesSync(boolean force) {
        if (ActivityCompat.checkSelfPermission(BasicApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        long lastTime = MediaFileHelper.getLongPreference(BasicApplication.getInstance(), "pref_last_time_restore_backup", -1L);
        // Unless forced, run at most once every three hours
        if (!force && (backupRunning || System.currentTimeMillis() - lastTime <= 10800000L)) {
            return;
        }
        backupRunning = true;
        Logger.debug("checkAndRestoreBackupFileSync 开始执行");
        // With pref_local_backup off nothing is copied and the timestamp is not updated, so the
        // next unforced call is not throttled.
        if (MediaFileHelper.getBooleanPreference(BasicApplication.getInstance(), "pref_local_backup", true)) {
            try {
                MediaService mediaService = new MediaService();
                ArrayList<MediaBean> media_list = mediaService.queryMedia(null);
                if (media_list.size() > 0) {
                    for (MediaBean bean : media_list) {
                        if (TextUtils.isEmpty(bean.tempData)) {
                            // The generated path is saved at once, so later runs reuse the same
                            // location.
                            bean.tempData = MediaFileHelper.encodeFileName(bean.data, bean.mimeType);
                            mediaService.updateMedia(bean);
                        }
                        File backupFile = new File(bean.tempData);
                        // A file already at tempData is left as it is, without comparing its
                        // content.
                        if (!backupFile.exists()) {
                            File internalFile = new File(MediaFileHelper.getInternalFilePath(BasicApplication.getInstance(), bean.fileEncrypt));
                            MediaFileHelper.copyFile(internalFile, backupFile);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends the loop for the remaining items, but the timestamp below is
                // still written, so those items wait for the next unthrottled run.
                e.printStackTrace();
            }
            Logger.debug("checkAndRestoreBackupFileSync 执行完毕");
            MediaFileHelper.putPreference(BasicApplication.getInstance(), "pref_last_time_restore_backup", System.currentTimeMillis());
        }
        // Reset on both paths, including when pref_local_backup is off.
        backupRunning = false;
    }
}
