/*
 * Models one photo or video that is either shown in the gallery or hidden by the app, and converts
 * it to and from JSON and to and from the MediaCloudBean form. fromCloudBean rebuilds a hidden
 * record from a cloud entry, and cloneToSdcard derives a copy whose paths sit under an "sdcard"
 * folder of external storage. compareWith supplies the time-based ordering used by compareTo.
 * dataResourceId starts at the not-synced marker, and isResourceIdValid treats both marker
 * strings, null and "" as "no Drive resource yet".
 */
package com.evrarel.hidephotos.bean;

import android.os.Environment;
import android.text.TextUtils;

import com.evrarel.hidephotos.basic.RI;
import com.evrarel.security.Md5;

import java.io.File;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sorted newest first by compareTo. Equality looks only at show state, type, size and data path;
 * the hash only at data path.
 */
public class MediaBean implements Serializable, Comparable{
	public enum MediaBeanType implements Serializable{
		image,
		video
	}
	public enum ShowType implements Serializable{
		visible,
		hide
	}
	/**
	 * Marker values stored in dataResourceId instead of a real resource id; isResourceIdValid
	 * rejects both of them.
	 */
	public final static String GOOGLE_DRIVE_NOT_SYNC = "_not_sync";
	public final static String GOOGLE_DRIVE_SYNCING = "_syncing";
	public int id;//id
	public String data;//文件
	public String pathEncrypt;
	public String fileEncrypt;//“/data/data/[包名]/files/”下文件的MD5
	public String tempData;//隐藏相册独有
	public long size;//大小
	public String displayName;//文件名称
	public String mimeType;//文件MIME类型
	public String title;//标题
	public long dateAdded;//添加时间
	public long dateModified;//修改时间
	public long dateTaken;//拍摄时间
	public String bucketPath;//照片所在文件夹路径
	public String bucketDisplayName;//文件夹名称
	//不统一
	public String miniThumbMagic;
	public String isPrivate;
	public String longitude;
	public String description;
	public String orientation;
	public long duration;
	//扩展
	public long hideTime;//隐藏的时间
	public String dataDriveId;//对应google drive id
	/**
	 * A new bean therefore counts as not synced until a real resource id is assigned.
	 */
	public String dataResourceId = GOOGLE_DRIVE_NOT_SYNC;//对应google drive id
	public MediaBeanType mediaBeanType = MediaBeanType.image;
	/**
	 * New beans default to hidden; fromCloudBean also sets hide explicitly.
	 */
	public ShowType showType = ShowType.hide;
	
	/**
	 * Builds a hidden record from a cloud entry. Returns null when cloudBean is null or has no
	 * pathEncrypt or fileEncrypt. Stored relative paths are resolved back to absolute ones, all
	 * dates and hideTime are set to now, and id is 0.
	 */
	public static MediaBean fromCloudBean(MediaCloudBean cloudBean,long size,String driveId,String resourceId){
		if (cloudBean != null&&!TextUtils.isEmpty(cloudBean.fileEncrypt)&&!TextUtils.isEmpty(cloudBean.pathEncrypt)) {
			MediaBean mediaBean = new MediaBean();
			mediaBean.id = 0;
			mediaBean.data = RI.resolveExternalPath(cloudBean.data);
			mediaBean.pathEncrypt = cloudBean.pathEncrypt;
			mediaBean.fileEncrypt = cloudBean.fileEncrypt;
			mediaBean.tempData = RI.resolveExternalPath(cloudBean.tempData);
			mediaBean.size = size;
			mediaBean.displayName = cloudBean.displayName;
			mediaBean.mimeType = cloudBean.mimeType;
			mediaBean.title = cloudBean.displayName;
			mediaBean.dateAdded = System.currentTimeMillis();
			mediaBean.dateModified = System.currentTimeMillis();
			mediaBean.dateTaken = System.currentTimeMillis();
			mediaBean.bucketPath = RI.resolveExternalPath(cloudBean.bucketPath);
			
			File file = new File(mediaBean.tempData);
			if(file.exists()){
				//如果本地存在同名文件，计算新的加密文件名
				mediaBean.tempData = RI.encodeFileName(mediaBean.data,mediaBean.mimeType);
			}
			// Compares the resolved bucketPath, as the cloud one is stored relative. A folder that is
			// the storage root takes the root directory's own name.
			if(Environment.getExternalStorageDirectory().getAbsolutePath().equals(mediaBean.bucketPath)){
				mediaBean.bucketDisplayName = Environment.getExternalStorageDirectory().getName();
			}else{
				mediaBean.bucketDisplayName = cloudBean.bucketDisplayName;
			}
			// Setting hideTime to now makes a restored record sort first among hidden beans, since
			// compareWith orders them by descending hideTime.
			mediaBean.hideTime = System.currentTimeMillis();
			mediaBean.dataDriveId = driveId;
			mediaBean.dataResourceId = resourceId;
			mediaBean.mediaBeanType = cloudBean.mediaBeanType;
			mediaBean.showType = ShowType.hide;
			return mediaBean;
		}else {
			return null;
		}
	}
	private static final String prop_id = "id";
	private static final String prop_data = "data";
	private static final String prop_pathEncrypt = "pathEncrypt";
	private static final String prop_fileEncrypt = "fileEncrypt";
	private static final String prop_tempData = "tempData";
	private static final String prop_size = "size";
	private static final String prop_displayName = "displayName";
	private static final String prop_mimeType = "mimeType";
	private static final String prop_title = "title";
	private static final String prop_dateAdded = "dateAdded";
	private static final String prop_dateModified = "dateModified";
	private static final String prop_dateTaken = "dateTaken";
	private static final String prop_bucketPath = "bucketPath";
	private static final String prop_bucketDisplayName = "bucketDisplayName";
	private static final String prop_miniThumbMagic = "miniThumbMagic";
	private static final String prop_isPrivate = "isPrivate";
	private static final String prop_longitude = "longitude";
	private static final String prop_description = "description";
	private static final String prop_orientation = "orientation";
	private static final String prop_duration = "duration";
	private static final String prop_hideTime = "hideTime";
	private static final String prop_dataDriveId = "dataDriveId";
	private static final String prop_dataResourceId = "dataResourceId";
	private static final String prop_mediaBeanType = "mediaBeanType";
	private static final String prop_showType = "showType";
	/**
	 * Reverses toJson using the same prop_ keys. optString returns "" and optInt and optLong
	 * return 0 for a missing key, so absent fields come back as empty or zero rather than null.
	 * Only a JSONException from malformed text is caught, and it yields null.
	 */
	public static MediaBean fromJson(final String json){
		MediaBean mediaBean = null;
        try {
        	mediaBean = new MediaBean();
        	final JSONObject jsonObject = new JSONObject(json);
        	mediaBean.id = jsonObject.optInt(prop_id);;
        	mediaBean.data = jsonObject.optString(prop_data);;
        	mediaBean.pathEncrypt = jsonObject.optString(prop_pathEncrypt);
        	mediaBean.fileEncrypt = jsonObject.optString(prop_fileEncrypt);
         	mediaBean.tempData = jsonObject.optString(prop_tempData);
        	mediaBean.size = jsonObject.optLong(prop_size);
        	mediaBean.displayName = jsonObject.optString(prop_displayName);
        	mediaBean.mimeType = jsonObject.optString(prop_mimeType);
        	mediaBean.title = jsonObject.optString(prop_title);
        	mediaBean.dateAdded = jsonObject.optLong(prop_dateAdded);
        	mediaBean.dateModified = jsonObject.optLong(prop_dateModified);
        	mediaBean.dateTaken = jsonObject.optLong(prop_dateTaken);
        	mediaBean.bucketPath = jsonObject.optString(prop_bucketPath);
        	mediaBean.bucketDisplayName = jsonObject.optString(prop_bucketDisplayName);
            mediaBean.miniThumbMagic = jsonObject.optString(prop_miniThumbMagic);
            mediaBean.isPrivate = jsonObject.optString(prop_isPrivate);
            mediaBean.longitude = jsonObject.optString(prop_longitude);
            mediaBean.description = jsonObject.optString(prop_description);
            mediaBean.orientation = jsonObject.optString(prop_orientation);
            mediaBean.duration = jsonObject.optLong(prop_duration);
        	mediaBean.hideTime = jsonObject.optLong(prop_hideTime);
            mediaBean.dataDriveId = jsonObject.optString(prop_dataDriveId);
            mediaBean.dataResourceId = jsonObject.optString(prop_dataResourceId);
            // Reads the enum from the name that toJson writes with name().
            mediaBean.mediaBeanType = MediaBeanType.valueOf(jsonObject.optString(prop_mediaBeanType));
            mediaBean.showType = ShowType.valueOf(jsonObject.optString(prop_showType));

        } catch (JSONException e) {
            e.printStackTrace();
            mediaBean = null;
        }
        return mediaBean;
    }

    
    /**
     * Writes each field under its prop_ key, with the enums stored as names so that fromJson can
     * read them back with valueOf. JSONObject.put with a null value removes the key, so null
     * strings are left out and later read back by fromJson as "". On a JSONException the trace is
     * printed and null is returned.
     */
    public static String toJson(MediaBean mediaBean){
    	String jsonResult = null;
        try {
        		final JSONObject jsonObject = new JSONObject();
            	jsonObject.put(prop_id, mediaBean.id);
            	jsonObject.put(prop_data, mediaBean.data);
            	jsonObject.put(prop_pathEncrypt, mediaBean.pathEncrypt);
            	jsonObject.put(prop_fileEncrypt, mediaBean.fileEncrypt);
            	jsonObject.put(prop_tempData, mediaBean.tempData);
            	jsonObject.put(prop_size, mediaBean.size);
            	jsonObject.put(prop_displayName, mediaBean.displayName);
            	jsonObject.put(prop_mimeType, mediaBean.mimeType);
            	jsonObject.put(prop_title, mediaBean.title);
            	jsonObject.put(prop_dateAdded, mediaBean.dateAdded);
            	jsonObject.put(prop_dateModified, mediaBean.dateModified);
            	jsonObject.put(prop_dateTaken, mediaBean.dateTaken);
            	jsonObject.put(prop_bucketPath, mediaBean.bucketPath);
            	jsonObject.put(prop_bucketDisplayName, mediaBean.bucketDisplayName);
	        	jsonObject.put(prop_miniThumbMagic, mediaBean.miniThumbMagic);
	        	jsonObject.put(prop_isPrivate, mediaBean.isPrivate);
	        	jsonObject.put(prop_longitude, mediaBean.longitude);
	        	jsonObject.put(prop_description, mediaBean.description);
	        	jsonObject.put(prop_orientation, mediaBean.orientation);
	        	jsonObject.put(prop_duration, mediaBean.duration);
	        	jsonObject.put(prop_hideTime, mediaBean.hideTime);
	        	jsonObject.put(prop_dataDriveId, mediaBean.dataDriveId);
	        	jsonObject.put(prop_dataResourceId, mediaBean.dataResourceId);
	        	jsonObject.put(prop_mediaBeanType, mediaBean.mediaBeanType.name());
	        	jsonObject.put(prop_showType, mediaBean.showType.name());
            jsonResult = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonResult;
    }

	/**
	 * Returns null when originPath already starts with the external storage root. Otherwise it
	 * keeps only the last path segment: with root "/storage/emulated/0", "/mnt/ext/DCIM" gives
	 * "/storage/emulated/0/sdcard/DCIM". A trailing separator leaves an empty folder name.
	 */
	public static String buildSdcardPath(String originPath){
		final File sdcardFile = Environment.getExternalStorageDirectory();
		if(originPath.startsWith(sdcardFile.getAbsolutePath())){
			return null;
		}
		//构造SD卡路径
		String folderName = originPath.substring(originPath.lastIndexOf(File.separator)+1);
		return sdcardFile.getAbsolutePath() + File.separator + "sdcard" + File.separator +folderName;
	}
	/**
	 * Returns null when data already starts with the external storage root. Otherwise the copy's
	 * data is root/sdcard/bucketDisplayName/displayName, for example ".../sdcard/Camera/a.jpg",
	 * and its bucketPath is the folder containing that file. id stays 0, while every other field
	 * is copied unchanged or recomputed.
	 */
	public static MediaBean cloneToSdcard(MediaBean mediaBean){
		final File sdcardFile = Environment.getExternalStorageDirectory();
		if(mediaBean.data.startsWith(sdcardFile.getAbsolutePath())){
			return null;
		}
		//构造SD卡路径
		String sdcardPath = sdcardFile.getAbsolutePath() + File.separator + "sdcard" + File.separator+mediaBean.bucketDisplayName+File.separator+mediaBean.displayName;
		final MediaBean mediaBeanClone = new MediaBean();
		mediaBeanClone.data = sdcardPath;
		// pathEncrypt and tempData are recomputed from the new sdcard path, so they follow the new
		// location. fileEncrypt is copied from the source bean.
		mediaBeanClone.pathEncrypt = Md5.encode(RI.toRelativePath(sdcardPath));
		mediaBeanClone.fileEncrypt = mediaBean.fileEncrypt;
		mediaBeanClone.tempData = RI.encodeFileName(sdcardPath,mediaBean.mimeType);
		mediaBeanClone.size = mediaBean.size;
		mediaBeanClone.displayName = mediaBean.displayName;
		mediaBeanClone.mimeType = mediaBean.mimeType;
		mediaBeanClone.title = mediaBean.title;
		mediaBeanClone.dateAdded = mediaBean.dateAdded;
		mediaBeanClone.dateModified = mediaBean.dateModified;
		mediaBeanClone.dateTaken = mediaBean.dateTaken;
		mediaBeanClone.bucketPath = sdcardFile.getAbsolutePath() + File.separator + "sdcard" + File.separator+mediaBean.bucketDisplayName;
		mediaBeanClone.bucketDisplayName = mediaBean.bucketDisplayName;
		mediaBeanClone.miniThumbMagic = mediaBean.miniThumbMagic;
		mediaBeanClone.isPrivate = mediaBean.isPrivate;
		mediaBeanClone.longitude = mediaBean.longitude;
		mediaBeanClone.description = mediaBean.description;
		mediaBeanClone.orientation = mediaBean.orientation;
		mediaBeanClone.duration = mediaBean.duration;
		mediaBeanClone.hideTime = mediaBean.hideTime;
		mediaBeanClone.dataDriveId = mediaBean.dataDriveId;
		mediaBeanClone.dataResourceId = mediaBean.dataResourceId;
		mediaBeanClone.mediaBeanType = mediaBean.mediaBeanType;
		mediaBeanClone.showType = mediaBean.showType;
		return  mediaBeanClone;
	}
	/**
	 * Example: "_syncing", null or "" gives false, and any other string, including a non-empty one
	 * that merely looks unusual, gives true.
	 */
	public static boolean isResourceIdValid(String resourceId){
		if (TextUtils.isEmpty(resourceId)||resourceId.equals(MediaBean.GOOGLE_DRIVE_NOT_SYNC)||resourceId.equals(MediaBean.GOOGLE_DRIVE_SYNCING)) {
			return false;
		}else {
			return true;
		}
	}
	/**
	 * Returns 1 when the other bean is newer, so sorting puts the newest first. For example, if
	 * both are visible and this.dateAdded is 100 and other.dateAdded is 200, the offset is 100 and
	 * the result is 1, so this bean sorts after the other. Only this bean's showType decides
	 * whether dateAdded or hideTime is compared. The long difference is reduced to its sign rather
	 * than cast to int, which would drop its high bits.
	 */
	public int compareWith(MediaBean other){
		//可以排序的显示按照添加的时间降序排列
		//不可以排序的隐藏按照隐藏的时间降序排列
		long offset;
		if (showType == showType.visible) {
			offset = other.dateAdded - dateAdded;
		}else {
			offset = other.hideTime - hideTime;
		}
		if (offset > 0)
			return 1;
		else if (offset < 0)
			return -1;
		return 0;
	}
	@Override
	public int compareTo(Object another) {
		// A non-MediaBean argument fails this cast with a ClassCastException.
		MediaBean other = (MediaBean)another;
		return compareWith(other);
	}
	@Override
	public boolean equals(Object o) {
		if(o instanceof MediaBean){
			MediaBean other = (MediaBean)o;
			// Equality ignores id, the dates and the encrypted names, so two records for the same
			// path, state, type and size are equal even when their ids differ.
			return (showType == other.showType&&mediaBeanType == other.mediaBeanType&&size == other.size&&data.equals(other.data));
		}
		return false;
		
	}
	@Override
	public int hashCode() {
		// Equal beans have equal data, so data alone gives them the same hash.
		return data == null ? 0 : data.hashCode();
	}
	
}
