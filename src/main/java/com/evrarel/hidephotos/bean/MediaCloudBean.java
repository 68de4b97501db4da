/*
 * Holds the part of a MediaBean that is stored for cloud restore, and converts it to and from
 * JSON. fromMediaBean passes the data, tempData and bucketPath paths through RI.toRelativePath and
 * copies the other fields unchanged. MediaBean.fromCloudBean later turns the entry back into a
 * hidden MediaBean, supplying the size, dates and Drive ids itself. Two entries are equal when
 * they share pathEncrypt and fileEncrypt.
 */
package com.evrarel.hidephotos.bean;

import com.evrarel.hidephotos.basic.RI;
import com.evrarel.hidephotos.bean.MediaBean.MediaBeanType;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaCloudBean implements Serializable{
	public String data;//文件
	public String pathEncrypt;
	public String fileEncrypt;//“/data/data/[包名]/files/”下文件的MD5
	public String tempData;//隐藏相册独有
	public String displayName;//文件名称
	public String mimeType;//文件MIME类型
	public String bucketPath;//照片所在文件夹路径
	public String bucketDisplayName;//文件夹名称
	public MediaBeanType mediaBeanType = MediaBeanType.image;
	
	
	/**
	 * Returns null for a null bean. The size, dates, hideTime, showType and Drive ids are not
	 * carried over, so a restore must supply them separately.
	 */
	public static MediaCloudBean fromMediaBean(MediaBean mediaBean){
		 if (mediaBean == null) {
			 return null;
		 }
		 MediaCloudBean cloudBean = new MediaCloudBean();
		 cloudBean.data = RI.toRelativePath(mediaBean.data);
		 cloudBean.pathEncrypt = mediaBean.pathEncrypt;
		 cloudBean.fileEncrypt = mediaBean.fileEncrypt;
		 cloudBean.tempData = RI.toRelativePath(mediaBean.tempData);
		 cloudBean.displayName = mediaBean.displayName;
		 cloudBean.mimeType = mediaBean.mimeType;
		 cloudBean.bucketPath = RI.toRelativePath(mediaBean.bucketPath);
		 cloudBean.bucketDisplayName = mediaBean.bucketDisplayName;
		 cloudBean.mediaBeanType = mediaBean.mediaBeanType;
		 return cloudBean;
	 }
	 private static final String prop_data = "data";
	 private static final String prop_pathEncrypt = "pathEncrypt";
	 private static final String prop_fileEncrypt = "fileEncrypt";
	 private static final String prop_tempData = "tempData";
	 private static final String prop_displayName = "displayName";
	 private static final String prop_mimeType = "mimeType";
	 private static final String prop_bucketPath = "bucketPath";
	 private static final String prop_bucketDisplayName = "bucketDisplayName";
	 private static final String prop_mediaBeanType = "mediaBeanType";
	 /**
	  * Missing keys become "" through optString. Only a JSONException from malformed text is
	  * caught, and it yields null.
	  */
	 public static MediaCloudBean fromJson(final String json){
		 MediaCloudBean cloudBean = null;
	        try {
	        	cloudBean = new MediaCloudBean();
	        	final JSONObject jsonObject = new JSONObject(json);
	        	cloudBean.data = jsonObject.optString(prop_data);;
	        	cloudBean.pathEncrypt = jsonObject.optString(prop_pathEncrypt);
	        	cloudBean.fileEncrypt = jsonObject.optString(prop_fileEncrypt);
	        	cloudBean.tempData = jsonObject.optString(prop_tempData);
	        	cloudBean.displayName = jsonObject.optString(prop_displayName);
	        	cloudBean.mimeType = jsonObject.optString(prop_mimeType);
	            cloudBean.bucketPath = jsonObject.optString(prop_bucketPath);
	            cloudBean.bucketDisplayName = jsonObject.optString(prop_bucketDisplayName);
	            cloudBean.mediaBeanType = MediaBeanType.valueOf(jsonObject.optString(prop_mediaBeanType));

	        } catch (JSONException e) {
	            e.printStackTrace();
	            cloudBean = null;
	        }
	        return cloudBean;
	    }

	    
	  /**
	   * Null fields are dropped by JSONObject.put, and fromJson reads them back as "". The type is
	   * written as the enum name. On a JSONException the trace is printed and null is returned.
	   */
	  public static String toJson(MediaCloudBean cloudBean){
		  String jsonResult = null;
	        try {
	        		final JSONObject jsonObject = new JSONObject();
	        		jsonObject.put(prop_data, cloudBean.data);
	            	jsonObject.put(prop_pathEncrypt, cloudBean.pathEncrypt);
	            	jsonObject.put(prop_fileEncrypt, cloudBean.fileEncrypt);
	            	jsonObject.put(prop_tempData, cloudBean.tempData);
	            	jsonObject.put(prop_displayName, cloudBean.displayName);
	            	jsonObject.put(prop_mimeType, cloudBean.mimeType);
	            	jsonObject.put(prop_bucketPath, cloudBean.bucketPath);
	            	jsonObject.put(prop_bucketDisplayName, cloudBean.bucketDisplayName);
	            	jsonObject.put(prop_mediaBeanType, cloudBean.mediaBeanType.name());
	            jsonResult = jsonObject.toString();
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	        return jsonResult;
	    }
	  
	  @Override
	public boolean equals(Object o) {
		// Identity rests only on the pair of encrypted names, so entries that differ in
		// displayName or mimeType still count as equal.
		if(o instanceof MediaCloudBean){
			MediaCloudBean other = (MediaCloudBean)o;
			if(pathEncrypt.equals(other.pathEncrypt)&&fileEncrypt.equals(other.fileEncrypt))
			return true;
		}
		return false;
	}
	
}
