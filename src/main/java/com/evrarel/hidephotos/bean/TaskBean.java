/*
 * Records one hide or unhide job for a media item: its progress in bytes, a STATE_TASKBEAN_* code,
 * and its source and target paths. createFromMedia chooses the direction from the bean's showType.
 * A visible item's source is its data path, and its target is an internal file named from the Md5
 * encoding of a path. A hidden item goes back from its fileEncrypt internal file to data.
 */
package com.evrarel.hidephotos.bean;

import android.content.Context;

import com.evrarel.hidephotos.basic.RI;
import com.evrarel.hidephotos.bean.MediaBean.ShowType;
import com.evrarel.security.Md5;

import java.io.Serializable;
import java.util.UUID;

public class TaskBean implements Serializable{
	public final static int STATE_TASKBEAN_ING = 0;//正在执行
	public final static int STATE_TASKBEAN_COMPLETED = 1;//完成
	public final static int STATE_TASKBEAN_WARN = 2;//需要提示
	public final static int STATE_TASKBEAN_WARN_DELETE_SOURCE = 3;//是否删除源文件
	public final static int STATE_TASKBEAN_FAILED = 4;//失败
	public final static int STATE_TASKBEAN_FAILED_SOURCE_NOT_FOUND = 5;//源图未找到
	public final static int STATE_TASKBEAN_FAILED_NOT_ENOUGH_SPACE = 6;//剩余空间不足
	public final static int STATE_TASKBEAN_FAILED_TARGET_EXISTS = 7;//目标已存在
	public String key;
	public String name;
	public long totalSize;
	public long finishSize;
	/**
	 * Holds one of the STATE_TASKBEAN_* codes, 0 to 7, and starts at 0 (running).
	 */
	public int state = STATE_TASKBEAN_ING;//状态  0 正在执行    1执行完毕
	public Serializable tag;//MediaBean/MediaBucketBean
	public long createTime;
	public long updateTime;
	public String sourcePath;
	public String targetPath;
	public String groupKey;//分组的唯一标识
	
	/**
	 * Returns null for a null mediaBean. key is a fresh random UUID, and progress starts at 0 of the
	 * media size.
	 */
	public static TaskBean createFromMedia(Context context,MediaBean mediaBean,String groupKey){
		if(mediaBean == null)
			return null;
		TaskBean task = new TaskBean();
		task.key = UUID.randomUUID().toString();
		task.totalSize = mediaBean.size;
		task.finishSize = 0;
		task.name = mediaBean.displayName;
		task.state = TaskBean.STATE_TASKBEAN_ING;//正在执行
		task.tag = mediaBean;
		task.createTime = System.currentTimeMillis();
		task.updateTime = System.currentTimeMillis();
		task.groupKey = groupKey;
		//设置任务执行源参数
		if (mediaBean.showType == ShowType.visible) {
			task.sourcePath = mediaBean.data;
			//设置任务执行目标路径
			MediaBean targetMediaBean = MediaBean.cloneToSdcard(mediaBean);
			// When data lies outside the external storage root, the clone supplies the group key,
			// replacing the caller's groupKey with the clone's bucketPath. The clone's sdcard path
			// also names the internal target file. Otherwise the target name comes from the
			// original data path.
			if(targetMediaBean != null){
				task.groupKey = targetMediaBean.bucketPath;
				task.targetPath = RI.getInternalFilePath(context, Md5.encode(RI.toRelativePath(targetMediaBean.data)));
			}else{
				task.targetPath = RI.getInternalFilePath(context, Md5.encode(RI.toRelativePath(mediaBean.data)));
			}
			
		}else {
			// For a hidden item the source is the internal file named by fileEncrypt and the
			// target is the original data path.
			task.sourcePath = RI.getInternalFilePath(context, mediaBean.fileEncrypt);
			task.targetPath = mediaBean.data;
		}
		return task;
	}
	
}
