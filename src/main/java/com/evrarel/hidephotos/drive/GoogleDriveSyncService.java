/*
 * Runs one sync of the app's Google Drive app folder on a pool thread. Each run requests a Drive
 * sync, lists the folder, deletes duplicate titles, deletes Drive files whose keys were saved as
 * locally deleted, links local media rows to the listed files, downloads the files that have no
 * row, and uploads rows marked "_not_sync". Each Drive title is the row's file_encrypt and
 * path_encrypt joined by "#tyujnb#", and every step matches rows to files by it. startSync, called
 * from onStartCommand or through the static instance, is the entry point, and the syncing flag
 * keeps a second run from starting while one is active.
 */
package com.evrarel.hidephotos.drive;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.evrarel.frame.util.Logger;
import com.evrarel.hidephotos.basic.BasicApplication;
import com.evrarel.hidephotos.basic.RI;
import com.evrarel.hidephotos.bean.MediaBean;
import com.evrarel.hidephotos.bean.MediaCloudBean;
import com.evrarel.hidephotos.database.service.MediaService;
import com.evrarel.hidephotos.drive.listener.sync.SyncListenerManager;
import com.evrarel.hidephotos.utils.LocalBackupUtils;
import com.evrarel.hidephotos.utils.ThreadPoolUtils;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.ExecutionOptions;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 云同步线程
 */
public class GoogleDriveSyncService extends Service
{
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not running.
     */
    private static GoogleDriveSyncService instance = null;

    private MediaService mediaService = new MediaService();
    /**
     * Every uploaded file gets this MIME type; the encrypted bytes are stored as they are.
     */
    private String mimeType = "application/octet-stream";
    /**
     * Set at the start of syncTask and cleared at its end. startSync, run and isSyncing all read
     * it.
     */
    private boolean syncing = false;

    /**
     * Every Drive call below blocks with await(), so this must run off the main thread; startSync
     * submits it to the thread pool.
     */
    private Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            if(syncing)
                return;
            Logger.debug("GoogleDriveSyncService run start");

            boolean isOK = true;
            syncing = true;
            SyncListenerManager.getInstance().notifySyncStarted();
            DriveFolder driveFolder = Drive.DriveApi.getAppFolder(GoogleDriveUtils.getInstance().getApiClient());
            // 更新ID，清除无效数据
            com.google.android.gms.common.api.Status status = Drive.DriveApi.requestSync(GoogleDriveUtils.getInstance().getApiClient()).await();
            if(status.isSuccess()) {
                // 查询drive文件，合并重复数据
                HashMap<String, Metadata> mediaMap = new HashMap<>();
                DriveApi.MetadataBufferResult listChildrenResult = driveFolder.listChildren(GoogleDriveUtils.getInstance().getApiClient()).await();
                if(listChildrenResult.getStatus().isSuccess()) {
                    MetadataBuffer buffer = listChildrenResult.getMetadataBuffer();
                    if(buffer.getCount() > 0) {
                        // Keeps one file per title. For example, if a file without a resource id
                        // comes first and a second file with the same title has one, the second
                        // replaces the first in the map and the first is deleted. If the later
                        // file has no resource id, the later file is deleted instead.
                        for(Metadata item:buffer) {
                            // drive重复文件
                            Metadata repeat = mediaMap.get(item.getTitle());
                            if(repeat != null) {
                                // drive 中存在已经同步的文件
                                if(!TextUtils.isEmpty(item.getDriveId().getResourceId())) {
                                    deleteFile(repeat);
                                    mediaMap.put(item.getTitle(), item);
                                    Logger.debug("drive 删除重复:" + repeat.getTitle());
                                } else {
                                    deleteFile(item);
                                    Logger.debug("drive 删除重复:" + item.getTitle());
                                }
                            } else {
                                mediaMap.put(item.getTitle(), item);
                            }
                        }
                    }
                }

                // 查询 本地删除的文件
                Set<String> shouldDriveDeleteFiles = GoogleDriveUtils.getDeleteIds(GoogleDriveSyncService.this);
                // A copy of the keys as they were read, so keys added while this run deletes can
                // be found afterwards.
                Set<String> readDeleteFiles = new HashSet<>(shouldDriveDeleteFiles);
                if(shouldDriveDeleteFiles.size() > 0 && mediaMap.size() > 0) {
                    Iterator<String> iteratorDeleteFile = shouldDriveDeleteFiles.iterator();
                    for(;iteratorDeleteFile.hasNext();) {
                        // A key listed on Drive is always dropped from mediaMap, so the file is
                        // neither linked nor downloaded. The key stays in the saved set only when
                        // its delete failed, so it is retried next run. A key with no Drive file
                        // is dropped.
                        String key = iteratorDeleteFile.next();
                        Metadata removeItem = mediaMap.get(key);
                        if(removeItem != null) {
                            boolean deleted = deleteFile(removeItem);
                            Logger.debug("drive 删除了:"+removeItem.getTitle());
                            mediaMap.remove(key);
                            if(deleted) {
                                iteratorDeleteFile.remove();
                            }
                        } else {
                            iteratorDeleteFile.remove();
                        }
                    }
                } else if(shouldDriveDeleteFiles.size() > 0 && listChildrenResult.getStatus().isSuccess()) {
                    // With no Drive files at all, there is nothing left to delete. A failed listing
                    // keeps the keys for the next run.
                    shouldDriveDeleteFiles.clear();
                }

                // 更新SP. Keys added while this run deleted (an item deleted meanwhile) are kept.
                Set<String> addedDeleteFiles = GoogleDriveUtils.getDeleteIds(GoogleDriveSyncService.this);
                // New keys are the keys now saved minus the first read. They are merged back so
                // that a deletion recorded during this run is not lost on save.
                addedDeleteFiles.removeAll(readDeleteFiles);
                shouldDriveDeleteFiles.addAll(addedDeleteFiles);
                GoogleDriveUtils.saveDeleteIds(GoogleDriveSyncService.this, shouldDriveDeleteFiles);

                // 关联
                ArrayList<MediaBean> datas = mediaService.queryMedia(null);
                if(datas != null && datas.size() > 0) {
                    HashMap<String, String> query = new HashMap<>();
                    for(MediaBean item:datas) {
                        // The same title format uploadFile gives to each Drive file.
                        String mixKey = GoogleDriveUtils.makeDeleteKey(item.fileEncrypt, item.pathEncrypt);
                        // A row already marked synced whose title is gone from a listing that
                        // succeeded was deleted elsewhere. The encrypted file is removed only when
                        // no other row still uses the same file_encrypt.
                        if(listChildrenResult.getStatus().isSuccess() && MediaBean.isResourceIdValid(item.dataResourceId) && mediaMap.get(mixKey) == null) {
                            // Removes the row through the media service. The encrypted file stays
                            // on disk while another row still counts the same file_encrypt.
                            mediaService.deleteMedia(BasicApplication.getInstance(), item);
                            File file = new File(RI.getInternalFilePath(BasicApplication.getInstance(), item.fileEncrypt));
                            query.clear();
                            query.put("file_encrypt", item.fileEncrypt);
                            if (mediaService.countMedia(query) < 1) {
                                if (file.exists()) file.delete();
                            }
                            Logger.debug("drive 删除其他设备删除的data:"+item.data);
                        }
                        // A matched file is removed from mediaMap only when the row's ids change.
                        // A row already up to date leaves its title in the map, but the download
                        // step skips it because a row with both keys exists.
                        Metadata driveItem = mediaMap.get(mixKey);
                        if(driveItem != null) {
                            String resourceId;
                            // An empty resource id means Drive has not committed the file yet, so
                            // the row is marked "_syncing" instead.
                            if(TextUtils.isEmpty(driveItem.getDriveId().getResourceId())) {
                                resourceId = "_syncing";
                            } else {
                                resourceId = driveItem.getDriveId().getResourceId();
                            }
                            if(!driveItem.getDriveId().encodeToString().equals(item.dataDriveId) || !resourceId.equals(item.dataResourceId)) {
                                item.dataDriveId = driveItem.getDriveId().encodeToString();
                                item.dataResourceId = resourceId;
                                mediaService.updateMedia(item);
                                mediaMap.remove(mixKey);
                                Logger.debug("drive 直接关联data:"+driveItem.getTitle());
                            }
                        }

                    }
                }

                // download
                HashMap<String, String> query = new HashMap<>();
                // A title is downloaded only when no row has both its file_encrypt and
                // path_encrypt.
                ArrayList<Metadata> downloaList = new ArrayList<>();
                if(mediaMap.size() > 0) {
                    Set<String> keys = mediaMap.keySet();
                    for(String title:keys) {
                        Metadata md = mediaMap.get(title);
                        String[] fileds = title.split("#tyujnb#");
                        query.clear();
                        query.put("file_encrypt", fileds[0]);
                        query.put("path_encrypt", fileds[1]);
                        if(mediaService.countMedia(query) < 1) {
                            downloaList.add(md);
                        }
                    }
                }
                // Stored as the restore result. It is true when the list is empty after a listing
                // that succeeded; a failed listing restored nothing.
                boolean restored = downloadFiles(downloaList);
                // Flags local data as changed after the download step, whether or not anything was
                // downloaded.
                LocalBackupUtils.setChanged(true);
                RI.putPreference(GoogleDriveSyncService.this, "pref_is_cloud_restore_succeed", restored && listChildrenResult.getStatus().isSuccess());

                // upload
                query.clear();
                // Rows still awaiting upload. The check below repeats the same condition on each
                // returned row.
                query.put("data_resource_id", "_not_sync");
                datas = mediaService.queryMedia(query);
                if(datas != null && datas.size() > 0) {
                    for(MediaBean item:datas) {
                        if(item.dataResourceId.equals("_not_sync")) {
                            // 上传
                            Metadata md = uploadFile(driveFolder, item);
                            if(md != null) {
                                item.dataDriveId = md.getDriveId().encodeToString();
                                // The row stays "_syncing" until GoogleDriveEventService gets the
                                // completion event. It then stores the resource id, or "_not_sync"
                                // on failure, so the row is uploaded again on a later run.
                                item.dataResourceId = "_syncing";
                                mediaService.updateMedia(item);
                                Logger.debug("drive 上传:"+md.getTitle());
                            }
                        }
                    }
                }

                // Frees the listing buffer once every step that reads its Metadata is done.
                listChildrenResult.release();
            } else {
                isOK = false;
            }

            // Written after every run, including one whose sync request failed.
            RI.putPreference(BasicApplication.getInstance(), "pref_last_time_auto_sync_cloud_time", System.currentTimeMillis());
            GoogleDriveUtils.getInstance().finishSync();
            // Listeners are told the result only after finishSync, so they see the sync state
            // already closed.
            SyncListenerManager.getInstance().notifySyncFinished(isOK);
            syncing = false;
            Logger.debug("GoogleDriveSyncService run end");
        }
    };

    public static GoogleDriveSyncService getInstance() {
        return instance;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start mode comes from the base class. Each start command only asks for a sync.
        int ret = super.onStartCommand(intent, flags, startId);

        startSync();

        return ret;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; callers use startSync, or getInstance while the service runs.
        return null;
    }

    /**
     * Copies the encrypted file into new Drive contents, stores the row's data as custom
     * properties, and creates the file in the given folder. Returns the new file's metadata, or
     * null at any failed step. The row then stays "_not_sync" and is tried again next run.
     */
    private Metadata uploadFile(DriveFolder dirveFolder, MediaBean bean) {
        if(dirveFolder == null || bean == null)
            return null;
        Metadata md = null;
        InputStream input = null;
        OutputStream output = null;

        Logger.debug("drive upload start:"+bean.data);
        // The file name is the row's file_encrypt, the same name downloadFiles writes to.
        File file = new File(RI.getInternalFilePath(this, bean.fileEncrypt));
        if(!file.exists())
            return null;
        DriveApi.DriveContentsResult driveContentsResult = Drive.DriveApi.newDriveContents(GoogleDriveUtils.getInstance().getApiClient()).await();
        if(!driveContentsResult.getStatus().isSuccess()) {
            return null;
        }
        DriveContents contents = driveContentsResult.getDriveContents();
        output = contents.getOutputStream();
        try {
            input = new FileInputStream(file);
            // The file is copied in blocks of 1024 × 1024 bytes = 1 MiB.
            byte[] buff= new byte[1024 * 1024];
            int len;
            while ((len = input.read(buff)) != -1) {
                output.write(buff, 0, len);
            }
            output.flush();
        }catch (IOException e) {
            e.printStackTrace();
            contents.discard(GoogleDriveUtils.getInstance().getApiClient());
            return null;
        } finally {
            // Only the file stream is closed. The Drive output stream belongs to contents, which
            // createFile commits or discard releases.
            RI.closeQuietly(input);
        }

        // This title becomes the file's Drive title and its tracking tag, which the completion
        // event splits back into the two row keys.
        String title = GoogleDriveUtils.makeDeleteKey(bean.fileEncrypt, bean.pathEncrypt);
        // The row is serialized to JSON, Base64-encoded with the URL-safe alphabet, and spread
        // over custom properties. downloadFiles reverses this with joinChunks. An empty chunk map
        // aborts the upload, and its contents are discarded.
        Map<CustomPropertyKey, String> propertyMap = RI.splitIntoChunks(Base64.encodeToString(MediaCloudBean.toJson(MediaCloudBean.fromMediaBean(bean)).getBytes(), Base64.URL_SAFE));
        if(propertyMap == null || propertyMap.size() < 1) {
            contents.discard(GoogleDriveUtils.getInstance().getApiClient());
            return null;
        }

        MetadataChangeSet.Builder builder = new MetadataChangeSet.Builder();
        builder.setTitle(title);
        builder.setMimeType(mimeType);
        for(Map.Entry<CustomPropertyKey, String> entry : propertyMap.entrySet()) {
            builder.setCustomProperty(entry.getKey(), entry.getValue());
        }
        MetadataChangeSet changeSet = builder.build();
        // Completion notification makes Drive deliver a CompletionEvent to
        // GoogleDriveEventService, with this tag, once the file reaches the server.
        ExecutionOptions options = new ExecutionOptions.Builder()
                .setNotifyOnCompletion(true)
                .setTrackingTag(title)
                .build();

        DriveFolder.DriveFileResult fileResult = dirveFolder.createFile(GoogleDriveUtils.getInstance().getApiClient(), changeSet, contents, options).await();
        if(!fileResult.getStatus().isSuccess()) {
            return null;
        }
        // The metadata is read again so the caller gets the DriveId of the created file.
        DriveResource.MetadataResult driveMetadataResult = fileResult.getDriveFile().getMetadata(GoogleDriveUtils.getInstance().getApiClient()).await();
        if(!driveMetadataResult.getStatus().isSuccess()) {
            return null;
        }
        md = driveMetadataResult.getMetadata();

        Logger.debug("drive upload end:"+bean.data + " -- "+ md.getDriveId());
        return md;
    }

    /**
     * Returns true only if Drive reports success. Any exception, such as from a Metadata whose
     * DriveId is not a file, gives false.
     */
    private boolean deleteFile(Metadata md) {
        boolean isSuccess;
        try {
            com.google.android.gms.common.api.Status delRes = md.getDriveId().asDriveFile().delete(GoogleDriveUtils.getInstance().getApiClient()).await();
            isSuccess = delRes.isSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Downloads each listed file whose row is missing and adds a row rebuilt from its custom
     * properties. Returns true only if every item added a row; an empty list returns true. The
     * non-short-circuit & keeps the loop going after a failure.
     */
    private boolean downloadFiles(ArrayList<Metadata> datas) {
        boolean isOK = true;
        boolean createdFile;
        boolean fileReady;
        boolean rowAdded;
        if(datas.size() >= 1) {
            for(Metadata item:datas) {
                rowAdded = false;
                createdFile = false;
                fileReady = false;
                String[] values = item.getTitle().split("#tyujnb#");
                // A title that does not split into exactly two parts is skipped, and the item
                // counts as a failure.
                if(values != null && values.length ==  2) {
                    File file = new File(RI.getInternalFilePath(this, values[0]));
                    // Rejoins the property chunks written by uploadFile. The text is then decoded
                    // as URL-safe Base64 and parsed as JSON.
                    String base64Text = RI.joinChunks(item.getCustomProperties());
                    // base64 解码
                    byte[] jsonBytes = Base64.decode(base64Text, Base64.URL_SAFE);
                    // json 解析
                    MediaCloudBean bean = MediaCloudBean.fromJson(new String(jsonBytes));
                    // A bean without data or file_encrypt is rejected before any file is written.
                    if(bean == null || TextUtils.isEmpty(bean.data) || TextUtils.isEmpty(bean.fileEncrypt)) {
                        createdFile = false;
                    } else {
                        // A file this call creates must be removed if no row is added. An
                        // existing file is reused without downloading and is never deleted here.
                        if(!file.exists()) {
                            createdFile = true;
                            // Opens the Drive file for reading; if the open fails, fileReady stays
                            // false and the empty-handed file is not created.
                            DriveApi.DriveContentsResult driveContentsResult = item.getDriveId().asDriveFile().open(GoogleDriveUtils.getInstance().getApiClient(), DriveFile.MODE_READ_ONLY, null).await();
                            if(driveContentsResult.getStatus().isSuccess()) {
                                DriveContents contents = driveContentsResult.getDriveContents();
                                InputStream inputStream = contents.getInputStream();
                                FileOutputStream fos = null;
                                try {
                                    fos = new FileOutputStream(file);
                                    byte[] buff= new byte[1024 * 1024];
                                    int len;
                                    while ((len = inputStream.read(buff)) != -1) {
                                        fos.write(buff, 0, len);
                                    }
                                    fos.flush();
                                    fileReady = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    fileReady = false;
                                } finally {
                                    RI.closeQuietly(fos);
                                }
                                // Read-only contents are discarded after copying, whether or not
                                // the copy succeeded.
                                contents.discard(GoogleDriveUtils.getInstance().getApiClient());
                            }
                        } else {
                            fileReady = true;
                        }
                        if(fileReady) {
                            // The new row takes the Drive size, the encoded DriveId and the
                            // resource id, so the linking step matches it on later runs.
                            MediaBean mb = MediaBean.fromCloudBean(bean, item.getFileSize(), item.getDriveId().encodeToString(), item.getDriveId().getResourceId());
                            if (mb != null) {
                                mediaService.addMedia(mb);
                                Logger.debug("drive 下载成功:" + item.getTitle());
                                rowAdded = true;
                            }
                        }
                    }
                    // Removes a partly written or unused file only when this call created it and
                    // no row was added.
                    if (!rowAdded && createdFile && file.exists()) {
                        file.delete();
                    }
                }
                isOK = rowAdded & isOK;
            }
        }
        return isOK;
    }

    /**
     * With no connection, the restore result is set to false and no run starts.
     */
    public void startSync() {
        if(!GoogleDriveUtils.getInstance().isConnected()) {
            RI.putPreference(this, "pref_is_cloud_restore_succeed", false);
            return;
        }

        // run checks syncing again, because a second call may pass this check before the first
        // task sets the flag.
        if(syncing)
            return;
        ThreadPoolUtils.getInstance().execute(syncTask);
    }

    /**
     * True while syncTask is between its start and end, including while its Drive calls block.
     */
    public boolean isSyncing() {
        return syncing;
    }
}
