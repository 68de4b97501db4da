package com.evrarel.hidephotos.bean;

import android.text.TextUtils;

import com.evrarel.hidephotos.bean.MediaBean.ShowType;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class MediaBucketBean implements Serializable, Comparable{
	/**
	 * Returns path up to the end of the last folder named folderName: "b" and "/a/b/b/c.jpg" give
	 * "/a/b/b". Returns "" if either is empty or null. If no folder is named folderName, the result
	 * is the folder holding path ("" when path has no separator).
	 */
	public static String cutPathAt(String folderName,String path){
		if(!TextUtils.isEmpty(path)&&!TextUtils.isEmpty(folderName)){
			int index = path.lastIndexOf(File.separator + folderName + File.separator);
			if (index < 0)
				return path.substring(0, Math.max(path.lastIndexOf(File.separator), 0));
			index = index + folderName.length() + 1;
			return path.substring(0, index);
		}
		return "";
	}
	public String bucketDisplayName;//文件夹名称
	public String path;//文件夹目录
	public String thumbnailPath;//显示的缩略图
	public long sortNum;//排序标识
	public MediaBean.ShowType showType = ShowType.visible;
	public ArrayList<MediaBean> media_list = new ArrayList<MediaBean>();
	public MediaBucketBean(){
		
	}
	public MediaBucketBean(String name,String path,String thumbnailPath,ShowType showType){
		this.bucketDisplayName = name;
		this.path = path;
		this.thumbnailPath = thumbnailPath;
		this.showType = showType;
	}
	/**
	 * Visible buckets sort ascending by sortNum and hidden ones descending. Only this bucket's
	 * showType picks the direction.
	 */
	public int compareWith(MediaBucketBean other){
		//显示的按照排序标识升序排列
		//隐藏的按照排序标识降序排列
		long offset;
		if (showType == showType.visible) {
			offset = sortNum - other.sortNum;
		}else {
			offset = other.sortNum - sortNum;
		}
		if (offset > 0)
			return 1;
		else if (offset < 0)
			return -1;
		return 0;
		
	}
	@Override
	public int compareTo(Object another) {
		MediaBucketBean other = (MediaBucketBean)another;
		return compareWith(other);
	}
}
