/*
 * Maps rows of the media table to MediaBean objects and back, using a database handle the caller
 * passes in. Inserts and updates write every column and derive path_encrypt from the bean's data
 * path. They also replace an empty dataResourceId with "_not_sync" on the bean itself, and reads
 * apply the same substitution. countMedia and queryMedia build a WHERE clause from a key/value
 * map, while findMedia, updateMedia and deleteMedia match on fixed columns.
 */
package com.evrarel.hidephotos.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evrarel.hidephotos.basic.MediaFileHelper;
import com.evrarel.hidephotos.bean.MediaBean;
import com.evrarel.hidephotos.bean.MediaBean.MediaBeanType;
import com.evrarel.hidephotos.bean.MediaBean.ShowType;
import com.evrarel.security.Md5;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class MediaDao {

	/**
	 * The caller's bean is changed when its dataResourceId is empty, so it still carries
	 * "_not_sync" after the call.
	 */
	public void insertMedia(SQLiteDatabase database, MediaBean mediaBean) {

		if (TextUtils.isEmpty(mediaBean.dataResourceId)) {
			mediaBean.dataResourceId = "_not_sync";
			
		}
		ContentValues values = new ContentValues();
		values.put("_data", mediaBean.data);
		// path_encrypt is the Md5.hash result for the relative form of data. findMedia looks rows
		// up by this value together with file_encrypt, so it must be derived the same way here and
		// in updateMedia.
		values.put("path_encrypt", Md5.hash(MediaFileHelper.toRelativePath(mediaBean.data)));
		values.put("file_encrypt", mediaBean.fileEncrypt);
		values.put("temp_data", mediaBean.tempData);
		values.put("_size", mediaBean.size);
		values.put("display_name", mediaBean.displayName);
		values.put("mime_type", mediaBean.mimeType);
		values.put("_title", mediaBean.title);
		values.put("date_added", mediaBean.dateAdded);
		values.put("date_modified", mediaBean.dateModified);
		values.put("date_taken", mediaBean.dateTaken);
		values.put("bucket_path", mediaBean.bucketPath);
		values.put("bucket_display_name", mediaBean.bucketDisplayName);
		values.put("mini_thumb_magic", mediaBean.miniThumbMagic);
		values.put("is_private", mediaBean.isPrivate);
		values.put("longitude", mediaBean.longitude);
		values.put("description", mediaBean.description);
		values.put("orientation", mediaBean.orientation);
		values.put("duration", mediaBean.duration);
		// hide_time is stamped with the current time at insert and ignores bean.hideTime, whereas
		// updateMedia writes back the bean's own value.
		values.put("hide_time", System.currentTimeMillis());
		values.put("data_drive_id", mediaBean.dataDriveId);
		values.put("data_resource_id", mediaBean.dataResourceId);
		
		database.insert("media", null, values);
	}
	
	public void updateMedia(SQLiteDatabase database, MediaBean mediaBean) {
		if (TextUtils.isEmpty(mediaBean.dataResourceId)) {
			mediaBean.dataResourceId = "_not_sync";
		}
		// Every column is written, so a bean field left unset replaces the stored value with null
		// or zero.
		ContentValues values = new ContentValues();
		values.put("_data", mediaBean.data);
		values.put("path_encrypt", Md5.hash(MediaFileHelper.toRelativePath(mediaBean.data)));
		values.put("file_encrypt", mediaBean.fileEncrypt);
		values.put("temp_data", mediaBean.tempData);
		values.put("_size", mediaBean.size);
		values.put("display_name", mediaBean.displayName);
		values.put("mime_type", mediaBean.mimeType);
		values.put("_title", mediaBean.title);
		values.put("date_added", mediaBean.dateAdded);
		values.put("date_modified", mediaBean.dateModified);
		values.put("date_taken", mediaBean.dateTaken);
		values.put("bucket_path", mediaBean.bucketPath);
		values.put("bucket_display_name", mediaBean.bucketDisplayName);
		values.put("mini_thumb_magic", mediaBean.miniThumbMagic);
		values.put("is_private", mediaBean.isPrivate);
		values.put("longitude", mediaBean.longitude);
		values.put("description", mediaBean.description);
		values.put("orientation", mediaBean.orientation);
		values.put("duration", mediaBean.duration);
		values.put("hide_time", mediaBean.hideTime);
		values.put("data_drive_id", mediaBean.dataDriveId);
		values.put("data_resource_id", mediaBean.dataResourceId);
		
		
		// Rows are matched by _id only, so the bean's id must come from a query; an id that
		// matches no row changes nothing.
		database.update ("media", values,  "_id = ? ", new String[]{mediaBean.id+""});
	}

	/**
	 * Returns the number of media rows matching the filter map, or 0 if the query fails. A
	 * non-null value adds "key = ?" with the value bound, a null value adds "key is null", and a
	 * key starting with "####" adds its value verbatim as a condition. For example,
	 * {"is_private":"1", "####a":"duration > 0"} yields "where 1=1 and is_private = ? and duration
	 * > 0" with args ["1"].
	 */
	public int countMedia(SQLiteDatabase database, HashMap<String, String> map) {
		StringBuffer sbSql = new StringBuffer(512);
		ArrayList<String> args = new ArrayList<String>();
		sbSql.append("select count(*) from media");
		// "1=1" lets every filter clause begin with " and " without tracking which clause comes
		// first.
		sbSql.append(" where 1=1 ");
		if (map != null && map.size() > 0) {
			Iterator<Entry<String, String>> iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				sbSql.append(" and ");
				if(!entry.getKey().startsWith("####") && entry.getValue() != null){
					sbSql.append(entry.getKey());
					sbSql.append(" = ? ");
					args.add(entry.getValue());
				}else if(!entry.getKey().startsWith("####") && entry.getValue() == null){
					sbSql.append(entry.getKey());
					sbSql.append(" is null ");
				}else{
					sbSql.append(entry.getValue().toString());
				}
			}
		}

		// Placeholders and args are appended in the same map iteration, so the bound values line
		// up with the "?" marks in order.
		Cursor cursor = database.rawQuery(sbSql.toString(), args.toArray(new String[args.size()]));
		int count = 0;
		try {
			// count(*) without grouping returns exactly one row; if reading it throws, count stays
			// 0.
			cursor.moveToFirst();
			count = cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}

		return count;
	}

	/**
	 * Uses the same filter rules as countMedia but returns full beans, newest date_added first; a
	 * null or empty map returns every row.
	 */
	public ArrayList<MediaBean> queryMedia(SQLiteDatabase database, HashMap<String, String> map) {
		StringBuffer sbSql = new StringBuffer(512);
		ArrayList<String> args = new ArrayList<String>();
		sbSql.append("select * from media");
		sbSql.append(" where 1=1 ");
		if (map != null && map.size() > 0) {
			Iterator<Entry<String, String>> iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				sbSql.append(" and ");
				if(!entry.getKey().startsWith("####") && entry.getValue() != null){
					sbSql.append(entry.getKey());
					sbSql.append(" = ? ");
					args.add(entry.getValue());
				}else if(!entry.getKey().startsWith("####") && entry.getValue() == null){
					sbSql.append(entry.getKey());
					sbSql.append(" is null ");
				}else{
					sbSql.append(entry.getValue().toString());
				}
			}
		}
		
		sbSql.append(" order by date_added desc ");

		ArrayList<MediaBean> list = new ArrayList<MediaBean>();
		Cursor cursor = database.rawQuery(sbSql.toString(), args.toArray(new String[args.size()]));
		
		// If reading a row throws, the rows already read are still returned.
		try {
			while (cursor.moveToNext()) {
				MediaBean mediaBean = new MediaBean();
				
				// Columns are looked up by name, so the column order of "select *" does not
				// matter.
				mediaBean.id = cursor.getInt(cursor.getColumnIndex("_id"));
				mediaBean.data = cursor.getString(cursor.getColumnIndex("_data"));
				mediaBean.pathEncrypt = cursor.getString(cursor.getColumnIndex("path_encrypt"));
				mediaBean.fileEncrypt = cursor.getString(cursor.getColumnIndex("file_encrypt"));
				mediaBean.tempData = cursor.getString(cursor.getColumnIndex("temp_data"));
				mediaBean.size = cursor.getLong(cursor.getColumnIndex("_size"));
				mediaBean.displayName = cursor.getString(cursor.getColumnIndex("display_name"));
				mediaBean.mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
				mediaBean.title = cursor.getString(cursor.getColumnIndex("_title"));
				mediaBean.dateAdded = cursor.getLong(cursor.getColumnIndex("date_added"));
				mediaBean.dateModified = cursor.getLong(cursor.getColumnIndex("date_modified"));
				mediaBean.dateTaken = cursor.getLong(cursor.getColumnIndex("date_taken"));
				mediaBean.bucketPath = cursor.getString(cursor.getColumnIndex("bucket_path"));
				mediaBean.bucketDisplayName = cursor.getString(cursor.getColumnIndex("bucket_display_name"));
				mediaBean.miniThumbMagic = cursor.getString(cursor.getColumnIndex("mini_thumb_magic"));
				mediaBean.isPrivate = cursor.getString(cursor.getColumnIndex("is_private"));
				mediaBean.longitude = cursor.getString(cursor.getColumnIndex("longitude"));
				mediaBean.description = cursor.getString(cursor.getColumnIndex("description"));
				mediaBean.orientation = cursor.getString(cursor.getColumnIndex("orientation"));
				mediaBean.duration = cursor.getLong(cursor.getColumnIndex("duration"));
				mediaBean.hideTime = cursor.getLong(cursor.getColumnIndex("hide_time"));
				mediaBean.dataDriveId = cursor.getString(cursor.getColumnIndex("data_drive_id"));
				mediaBean.dataResourceId = cursor.getString(cursor.getColumnIndex("data_resource_id"));
				if (TextUtils.isEmpty(mediaBean.dataResourceId)) {
					mediaBean.dataResourceId = "_not_sync";
				}
				
				// Anything without "image", a null mime type included, counts as video.
				mediaBean.mediaBeanType = mediaBean.mimeType != null && mediaBean.mimeType.contains("image") ? MediaBeanType.image : MediaBeanType.video;
				// Every bean read from this table is marked hide.
				mediaBean.showType = ShowType.hide;
				
				list.add(mediaBean);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		
		return list;
		
	}
	
	/**
	 * Returns a bean for the first row whose file_encrypt and path_encrypt both match, or null.
	 * pathEncrypt must be computed as in insertMedia for the row to be found.
	 */
	public MediaBean findMedia(SQLiteDatabase database, String fileEncrypt, String pathEncrypt) {
		Cursor cursor = database.query("media", null, "file_encrypt = ? and path_encrypt = ? ", new String[] {
			fileEncrypt, pathEncrypt
		}, null, null, null);
		
		MediaBean mediaBean = null;
		try {
			cursor.moveToFirst();

			mediaBean = new MediaBean();

			mediaBean.id = cursor.getInt(cursor.getColumnIndex("_id"));
			mediaBean.data = cursor.getString(cursor.getColumnIndex("_data"));
			mediaBean.pathEncrypt = cursor.getString(cursor.getColumnIndex("path_encrypt"));
			mediaBean.fileEncrypt = cursor.getString(cursor.getColumnIndex("file_encrypt"));
			mediaBean.tempData = cursor.getString(cursor.getColumnIndex("temp_data"));
			mediaBean.size = cursor.getLong(cursor.getColumnIndex("_size"));
			mediaBean.displayName = cursor.getString(cursor.getColumnIndex("display_name"));
			mediaBean.mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
			mediaBean.title = cursor.getString(cursor.getColumnIndex("_title"));
			mediaBean.dateAdded = cursor.getLong(cursor.getColumnIndex("date_added"));
			mediaBean.dateModified = cursor.getLong(cursor.getColumnIndex("date_modified"));
			mediaBean.dateTaken = cursor.getLong(cursor.getColumnIndex("date_taken"));
			mediaBean.bucketPath = cursor.getString(cursor.getColumnIndex("bucket_path"));
			mediaBean.bucketDisplayName = cursor.getString(cursor.getColumnIndex("bucket_display_name"));
			mediaBean.miniThumbMagic = cursor.getString(cursor.getColumnIndex("mini_thumb_magic"));
			mediaBean.isPrivate = cursor.getString(cursor.getColumnIndex("is_private"));
			mediaBean.longitude = cursor.getString(cursor.getColumnIndex("longitude"));
			mediaBean.description = cursor.getString(cursor.getColumnIndex("description"));
			mediaBean.orientation = cursor.getString(cursor.getColumnIndex("orientation"));
			mediaBean.duration = cursor.getLong(cursor.getColumnIndex("duration"));
			mediaBean.hideTime = cursor.getLong(cursor.getColumnIndex("hide_time"));
			mediaBean.dataDriveId = cursor.getString(cursor.getColumnIndex("data_drive_id"));
			mediaBean.dataResourceId = cursor.getString(cursor.getColumnIndex("data_resource_id"));
			if (TextUtils.isEmpty(mediaBean.dataResourceId)) {
				mediaBean.dataResourceId = "_not_sync";
			}
			// Uses the same image/video rule as queryMedia.
			mediaBean.mediaBeanType = mediaBean.mimeType != null && mediaBean.mimeType.contains("image") ? MediaBeanType.image : MediaBeanType.video;
			mediaBean.showType = ShowType.hide;
			
		} catch (Exception e) {
			e.printStackTrace();
			// no matching row or unreadable row: nothing found
			mediaBean = null;
		} finally {
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		
		return mediaBean;
		
	}

	/**
	 * Deletes by _data together with file_encrypt rather than by _id, so every row that shares
	 * both values is removed.
	 */
	public void deleteMedia(SQLiteDatabase database, MediaBean mediaBean) {
		database.delete("media", "_data = ? and file_encrypt = ?", new String[] {
			mediaBean.data, mediaBean.fileEncrypt
		});
	}
	
}
