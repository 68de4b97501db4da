package com.evrarel.hidephotos.listener;

import java.io.File;

public interface StreamProgressListener {
	/**
	 * 更新流数据的百分比
	 * @param from 源文件
	 * @param progress 百分比
	 */
	public void onRunning(File from, int progress);
	
	/**
	 * Called at the end with the source file, its MD5 string and whether the copy succeeded.
	 */
	public void onFinish(File from, String md5, boolean isSuccess);
}
