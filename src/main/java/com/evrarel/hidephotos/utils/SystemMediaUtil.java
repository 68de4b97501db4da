/*
 * Reads the system MediaStore into folder buckets of visible photos and videos, and changes files
 * and MediaStore rows when items are hidden, deleted or rescanned. queryMediaBuckets runs one
 * shared filter against the image and video tables and groups the rows by bucketPath. hideMedia
 * and deleteMedia move or remove a file and delete its MediaStore row by path. scanMedia asks the
 * media scanner to index a file, then has updateMediaDates write the bean's dates onto the
 * resulting row. The class is a lazily created singleton with no state of its own.
 */
package com.evrarel.hidephotos.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.evrarel.frame.util.Logger;
import com.evrarel.hidephotos.basic.MediaFileHelper;
import com.evrarel.hidephotos.bean.MediaBean;
import com.evrarel.hidephotos.bean.MediaBucketBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SystemMediaUtil {
	private static SystemMediaUtil instance;
	
	private SystemMediaUtil() {
		
	}

	public static SystemMediaUtil getInstance() {
		if (instance == null) {
			instance = new SystemMediaUtil();
		}
		return instance;
	}

	/**
	 * Returns visible image and video buckets matching where_clause_map, with each bucket's list
	 * sorted and the buckets sorted by their own ordering. Map keys are column names. DATA is
	 * matched with LIKE, so its value may carry % wildcards; every other column is matched by
	 * equality. A null or empty map queries everything. If reading fails partway, the buckets
	 * built so far are still returned.
	 */
	public ArrayList<MediaBucketBean> queryMediaBuckets(Context context, HashMap<String, String> where_clause_map) {
		Map<String, MediaBucketBean> media_buckets = new HashMap<>();

		String selection = null;
		String[] selectionArgs = null;

		if (where_clause_map != null && where_clause_map.size() > 0) {
			StringBuffer buffer = new StringBuffer(512);
			selectionArgs = new String[where_clause_map.size()];
			// " 1=1 " lets every condition start with " and ". Example: {_data: "%/DCIM/%"} gives
			// " 1=1  and _data like ? " with args ["%/DCIM/%"]. Args are filled in the same pass
			// as the placeholders, so they stay in step whatever order the map iterates in.
			buffer.append(" 1=1 ");
			int index = 0;
			for(Map.Entry<String, String> entry : where_clause_map.entrySet()) {
				if (entry.getKey().equals(MediaStore.Images.Media.DATA)) {
					buffer.append(" and " + entry.getKey() + " like ? ");
				} else {
					buffer.append(" and " + entry.getKey() + " = ? ");
				}
				selectionArgs[index] = entry.getValue();
				index++;
			}
			selection = buffer.toString();
		}

		// The same selection and args go to both tables, so a filter applies to images and videos
		// alike.
		Cursor imageCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				selection, selectionArgs, MediaStore.Images.Media.DATE_ADDED + " desc");
		Cursor videoCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
				selection, selectionArgs, MediaStore.Images.Media.DATE_ADDED + " desc");
		try {
			while (imageCursor.moveToNext()) {
				MediaBean mediaBean = new MediaBean();
				mediaBean.id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
				mediaBean.data = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
				mediaBean.size = imageCursor.getLong(imageCursor.getColumnIndex(MediaStore.Images.Media.SIZE));
				mediaBean.displayName = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
				mediaBean.mimeType = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
				mediaBean.title = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.TITLE));
				mediaBean.dateAdded = imageCursor.getLong(imageCursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
				mediaBean.dateModified = imageCursor.getLong(imageCursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
				mediaBean.description = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DESCRIPTION));
				mediaBean.isPrivate = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.IS_PRIVATE));
				mediaBean.longitude = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE));
				mediaBean.dateTaken = imageCursor.getLong(imageCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
				mediaBean.orientation = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
				mediaBean.miniThumbMagic = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.MINI_THUMB_MAGIC));
				mediaBean.bucketDisplayName = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
				mediaBean.mediaBeanType = MediaBean.MediaBeanType.image;
				mediaBean.showType = MediaBean.ShowType.visible;
				// bucketPath is the grouping key, so images and videos that get the same path
				// share one bucket.
				mediaBean.bucketPath = MediaBucketBean.cutPathAt(mediaBean.bucketDisplayName, mediaBean.data);
				MediaBucketBean mediaBucketbean = null;
				if (media_buckets.containsKey(mediaBean.bucketPath)) {
					mediaBucketbean = media_buckets.get(mediaBean.bucketPath);
				} else {
					// The first row seen for a path sets the bucket's name and initial thumbnail;
					// the sortNum set here is replaced after sorting below.
					mediaBucketbean = new MediaBucketBean(mediaBean.bucketDisplayName, mediaBean.bucketPath, mediaBean.data, mediaBean.showType);
					mediaBucketbean.sortNum = mediaBean.dateTaken;
					media_buckets.put(mediaBean.bucketPath, mediaBucketbean);
				}
				mediaBucketbean.media_list.add(mediaBean);
			}
			
			while (videoCursor.moveToNext()) {
				MediaBean mediaBean = new MediaBean();
				mediaBean.id = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Images.Media._ID));
				mediaBean.data = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Images.Media.DATA));
				mediaBean.size = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Images.Media.SIZE));
				mediaBean.displayName = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
				mediaBean.mimeType = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
				mediaBean.title = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Images.Media.TITLE));
				mediaBean.dateAdded = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
				mediaBean.dateModified = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
				mediaBean.description = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Images.Media.DESCRIPTION));
				mediaBean.isPrivate = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Images.Media.IS_PRIVATE));
				mediaBean.longitude = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE));
				mediaBean.dateTaken = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
				mediaBean.miniThumbMagic = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Images.Media.MINI_THUMB_MAGIC));
				mediaBean.bucketDisplayName = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
				mediaBean.duration = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.DURATION));
				mediaBean.mediaBeanType = MediaBean.MediaBeanType.video;
				mediaBean.showType = MediaBean.ShowType.visible;
				mediaBean.bucketPath = MediaBucketBean.cutPathAt(mediaBean.bucketDisplayName, mediaBean.data);
				MediaBucketBean mediaBucketbean = null;
				if (media_buckets.containsKey(mediaBean.bucketPath)) {
					mediaBucketbean = media_buckets.get(mediaBean.bucketPath);
				} else {
					mediaBucketbean = new MediaBucketBean(mediaBean.bucketDisplayName, mediaBean.bucketPath, mediaBean.data, mediaBean.showType);
					mediaBucketbean.sortNum = mediaBean.dateAdded;
					media_buckets.put(mediaBean.bucketPath, mediaBucketbean);
				}
				mediaBucketbean.media_list.add(mediaBean);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Both cursors are closed here even when reading throws.
			if (imageCursor != null && !imageCursor.isClosed()) {
				imageCursor.close();
			}
			
			if (videoCursor != null && !videoCursor.isClosed()) {
				videoCursor.close();
			}
		}
		
		ArrayList<MediaBucketBean> sort_media_buckets = new ArrayList<>();
		if (media_buckets.size() > 0) {
			sort_media_buckets.addAll(media_buckets.values());
			// After each list is sorted by MediaBean's own ordering, the first item's path becomes
			// the thumbnail and the last item's dateAdded becomes the bucket's sortNum. Both
			// overwrite the values set while reading.
			for(MediaBucketBean bean : sort_media_buckets) {
				if (bean.media_list != null && bean.media_list.size() > 0) {
					Collections.sort(bean.media_list);
					bean.thumbnailPath = bean.media_list.get(0).data;
					bean.sortNum = bean.media_list.get(bean.media_list.size() - 1).dateAdded;
				}
			}
			// Buckets are ordered by MediaBucketBean's own comparison.
			Collections.sort(sort_media_buckets);
		}
		return sort_media_buckets;
	}

	/**
	 * Moves the file at data to tempData, replacing anything already there, then removes the
	 * MediaStore row for the old path. Returns false and does nothing when no file exists at data,
	 * and returns false when the file could not be moved, leaving it at data.
	 */
	public boolean hideMedia(Context context, MediaBean mediaBean) {
		boolean isHide = false;

		File file = new File(mediaBean.data);
		File encrypt_file = new File(mediaBean.tempData);
		if (file.exists()) {
			if (encrypt_file.exists()) {
				encrypt_file.delete();
			}
			MediaFileHelper.moveFile(file, encrypt_file);
			// Deletes the source if moveFile copied it but left it in place, so no visible copy stays
			// at data.
			if (file.exists() && encrypt_file.length() == file.length()) {
				file.delete();
			}
			// Only image and video rows are removed; a bean of any other type leaves MediaStore as
			// it is.
			if (mediaBean.mediaBeanType == MediaBean.MediaBeanType.image) {
				context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						MediaStore.MediaColumns.DATA + " = ? ", new String[]{mediaBean.data});
			} else if (mediaBean.mediaBeanType == MediaBean.MediaBeanType.video) {
				context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + " = ? ", new String[]{mediaBean.data});
			}
			// Success is judged only by the source being gone, not by checking the copy.
			isHide = !file.exists();
		}
		return isHide;
	}

	/**
	 * Removes the MediaStore row for the path first, then the file itself if present. Types other
	 * than image and video only lose the file.
	 */
	public void deleteMedia(Context context, MediaBean mediaBean) {
		if (mediaBean.mediaBeanType == MediaBean.MediaBeanType.image) {
			context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					MediaStore.MediaColumns.DATA + " = ? ", new String[]{mediaBean.data + ""});
		} else if (mediaBean.mediaBeanType == MediaBean.MediaBeanType.video) {
			context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					MediaStore.MediaColumns.DATA + " = ? ", new String[]{mediaBean.data + ""});
		}

		File file = new File(mediaBean.data);
		if (file.exists()) {
			file.delete();
		}
	}

	public void deleteMediaList(Context context, ArrayList<MediaBean> mediaList) {
		// Items are deleted in list order; an exception from one stops the rest.
		for (MediaBean bean : mediaList) {
			deleteMedia(context, bean);
		}
	}

	/**
	 * The scan broadcast goes out only for an existing regular file, but the date update is queued
	 * either way.
	 */
	public void scanMedia(final Context context, final MediaBean mediaBean) {
		File file = new File(mediaBean.data);
		if (file.exists() && file.isFile()) {
			Uri uri = Uri.fromFile(file);
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
		}

		// Give the media scanner time to index the file before updating its dates
		ThreadPoolUtils.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// A fixed wait: if the scanner has not indexed the path by then,
					// updateMediaDates finds no row and only logs an error.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				updateMediaDates(context, mediaBean);
			}
		});
	}

	/**
	 * Writes the bean's dateAdded and dateModified onto the MediaStore row whose DATA equals the
	 * bean's path, using the image or video table by type. Other types do nothing. The row is
	 * counted first, and when none exists only an error is logged and nothing is updated.
	 */
	public void updateMediaDates(Context context, MediaBean mediaBean) {
		if (mediaBean.mediaBeanType == MediaBean.MediaBeanType.image) {
			boolean rowMissing = true;
			Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
					MediaStore.MediaColumns.DATA + " = ? ", new String[]{mediaBean.data}, null);
			try {
				int total = cursor.getCount();
				if (total > 0) {
					rowMissing = false;
				}
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			if (!rowMissing) {
				ContentValues updateValues = new ContentValues();
				updateValues.put(MediaStore.Images.Media.DATE_ADDED, mediaBean.dateAdded);
				updateValues.put(MediaStore.Images.Media.DATE_MODIFIED, mediaBean.dateModified);
				context.getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, updateValues,
						MediaStore.MediaColumns.DATA + " = ? ", new String[]{mediaBean.data});
			} else {
				Logger.error("SystemMediaDao:addVideo|error");
			}
		} else if (mediaBean.mediaBeanType == MediaBean.MediaBeanType.video) {
			boolean rowMissing = true;
			Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
					MediaStore.MediaColumns.DATA + " = ? ", new String[]{mediaBean.data}, null);
			try {
				int total = cursor.getCount();
				if (total > 0) {
					rowMissing = false;
				}
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}

			if (!rowMissing) {
				ContentValues updateValues = new ContentValues();
				updateValues.put(MediaStore.Video.Media.DATE_ADDED, mediaBean.dateAdded);
				updateValues.put(MediaStore.Video.Media.DATE_MODIFIED, mediaBean.dateModified);
				context.getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, updateValues,
						MediaStore.MediaColumns.DATA + " = ? ", new String[]{mediaBean.data});
			} else {
				Logger.error("SystemMediaDao:addVideo|error");
			}
		}
	}
}
