/*
 * Keeps media records in step with the files they name, getting the database from DoDB.getDatabase
 * and passing the SQL work to MediaDao. Deleting a record removes its temp file and then its row.
 * The shared encrypted file goes only once no remaining row names the same fileEncrypt, and the
 * item is then queued for removal from Google Drive through GoogleDriveUtils. Steps that change
 * several rows run in a transaction, but file deletions on disk are not undone by a rollback.
 * Bucket queries group matching records by bucketPath and sort both the items and the buckets.
 */
package com.evrarel.hidephotos.database.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evrarel.frame.util.Logger;
import com.evrarel.hidephotos.basic.BasicApplication;
import com.evrarel.hidephotos.basic.RI;
import com.evrarel.hidephotos.bean.MediaBean;
import com.evrarel.hidephotos.bean.MediaBucketBean;
import com.evrarel.hidephotos.database.DoDB;
import com.evrarel.hidephotos.database.dao.MediaDao;
import com.evrarel.hidephotos.drive.GoogleDriveUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MediaService {

    private MediaDao mediaDao = new MediaDao();

    public MediaService() {
    }


    public ArrayList<MediaBean> queryMedia(HashMap<String, String> hashMap) {
        SQLiteDatabase db = DoDB.getDatabase();
        return mediaDao.queryMedia(db, hashMap);
    }

    public void addMedia(MediaBean bean ) {
        SQLiteDatabase db = DoDB.getDatabase();

        // An existing tempData is kept; only an empty or null one is derived from data and
        // mimeType through RI.encodeFileName.
        if (TextUtils.isEmpty(bean.tempData)) {
            bean.tempData = RI.encodeFileName(bean.data, bean.mimeType);
        }

        mediaDao.insertMedia(db, bean);
    }

    public boolean deleteMedia(Context context, MediaBean media ) {
        boolean result;
        SQLiteDatabase db = DoDB.getDatabase();

        db.beginTransaction();
        try {
            if (!TextUtils.isEmpty(media.tempData)) {
                File file = new File(media.tempData);
                if (file.exists()) {
                    file.delete();
                }
            }

            // The row is deleted before counting, so the count below sees only other records
            // sharing this fileEncrypt; counting first would always find at least this one.
            mediaDao.deleteMedia(db, media);

            // remove the encrypted file once no record references it anymore
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("file_encrypt", media.fileEncrypt);
            if (mediaDao.countMedia(db, hashMap) < 1) {
                File file = new File(RI.getInternalFilePath(context, media.fileEncrypt));
                if (file.exists()) {
                    file.delete();
                }
            }

            db.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            db.endTransaction();
        }
        // Runs after the transaction ends, whatever its outcome, so the Drive delete ID is queued
        // even when the local delete returns false.
        GoogleDriveUtils.addDeleteId(
                BasicApplication.getInstance(),
                media.dataDriveId,
                media.fileEncrypt,
                media.pathEncrypt);
        return result;

    }

    public boolean deleteMediaList(Context context, ArrayList<MediaBean> mediaList) {
        SQLiteDatabase db = DoDB.getDatabase();

        db.beginTransaction();
        try {
            // A null or empty list still commits an empty transaction and returns true.
            if (mediaList != null && mediaList.size() > 0) {
                for (MediaBean media : mediaList) {
                    if (!TextUtils.isEmpty(media.tempData)) {
                        File file = new File(media.tempData);
                        if (file.exists()) {
                            file.delete();
                        }
                    }

                    mediaDao.deleteMedia(db, media);

                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("file_encrypt", media.fileEncrypt);
                    if (mediaDao.countMedia(db, hashMap) < 1) {
                        File file = new File(RI.getInternalFilePath(context, media.fileEncrypt));
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    // Here the Drive delete ID is queued inside the loop, before commit; if a
                    // later item throws, the rows roll back, but IDs already queued and files
                    // already deleted stay.
                    GoogleDriveUtils.addDeleteId(
                            BasicApplication.getInstance(),
                            media.dataDriveId,
                            media.fileEncrypt,
                            media.pathEncrypt);
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // The return inside catch still runs finally, which ends the transaction without
            // success and rolls back every row delete in the list.
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Returns true even when no record matches fileEncrypt and pathEncrypt; false only on an
     * exception.
     */
    public boolean updateDataResourceId(String fileEncrypt, String pathEncrypt, String dataResourceId) {
        boolean result;
        SQLiteDatabase db = DoDB.getDatabase();

        db.beginTransaction();
        try {
            // The record is matched by fileEncrypt and pathEncrypt together.
            MediaBean mediaBean = mediaDao.findMedia(db,fileEncrypt, pathEncrypt);

            if (mediaBean != null) {
                Logger.debug("drive " + "回调 更新:"+ mediaBean.displayName+" -- dataResourceId" + " -- " + dataResourceId);
                mediaBean.dataResourceId = dataResourceId;

                mediaDao.updateMedia(db,mediaBean);
            }

            db.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            db.endTransaction();
        }
        return result;
    }

    public ArrayList<MediaBucketBean> queryBuckets(HashMap<String, String> hashMap) {

        ArrayList<MediaBucketBean> mediaBucketList = new ArrayList<>();

        SQLiteDatabase db = DoDB.getDatabase();
        ArrayList<MediaBean> mediaList = mediaDao.queryMedia(db, hashMap);

        if (mediaList != null && mediaList.size() > 0) {
            // The final order comes only from the sort below.
            Map<String, MediaBucketBean> bucketsByPath = new HashMap<>();

            // For example, three records with bucket paths A, B, A give two buckets: A holding two
            // items and B holding one, each built from its first record's display name, data and
            // showType.
            for (MediaBean media : mediaList) {
                MediaBucketBean mediaBucketBean;
                if (bucketsByPath.containsKey(media.bucketPath)) {
                    mediaBucketBean = bucketsByPath.get(media.bucketPath);
                } else {
                    mediaBucketBean = new MediaBucketBean(
                            media.bucketDisplayName,
                            media.bucketPath,
                            media.data,
                            media.showType);
                    bucketsByPath.put(media.bucketPath,mediaBucketBean);
                }
                mediaBucketBean.media_list.add(media);
            }

            if (bucketsByPath.size() > 0) {
                mediaBucketList.addAll(bucketsByPath.values());

                for (MediaBucketBean bucket : mediaBucketList) {
                    if (bucket.media_list != null && bucket.media_list.size() > 0) {
                        Collections.sort(bucket.media_list);
                        // After sorting by MediaBean's own ordering, the first item supplies the
                        // bucket's thumbnail, and its hideTime is stored as sortNum.
                        bucket.thumbnailPath = bucket.media_list.get(0).data;
                        bucket.sortNum = bucket.media_list.get(0).hideTime;
                    }
                }
                Collections.sort(mediaBucketList);
            }
        }
        // With no matching records the result is an empty list, never null.
        return mediaBucketList;
    }


    public void updateMedia(MediaBean mediaBean) {
        SQLiteDatabase db = DoDB.getDatabase();
        mediaDao.updateMedia(db,mediaBean);
    }

    public int countMedia(HashMap<String, String> hashMap) {
        SQLiteDatabase db = DoDB.getDatabase();
        return mediaDao.countMedia(db, hashMap);
    }
}
