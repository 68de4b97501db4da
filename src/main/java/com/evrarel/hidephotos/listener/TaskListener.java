package com.evrarel.hidephotos.listener;

import com.evrarel.hidephotos.bean.TaskBean;

import java.util.ArrayList;

/**
 * Callbacks for task queues keyed by taskId, in this order: list started, then each task run and
 * finished, then list finished.
 */
public interface TaskListener {
	/**
	 * 单个任务完成时触发
	 * 
	 * @param taskId
	 * @param bean
	 * @param tasks
	 */
	public void onFinishSingleTask(String taskId, TaskBean bean,
			ArrayList<TaskBean> tasks);

	/**
	 * 任务队列完成触发，可能包含多个单个任务
	 * 
	 * @param taskId
	 * @param resultCode
	 * @param tasks
	 */
	public void onFinishTaskList(String taskId, int resultCode,
			ArrayList<TaskBean> tasks);

	/**
	 * 单个任务执行时回调
	 * 
	 * @param taskId
	 * @param bean
	 * @param tasks
	 */
	public void onRunSingleTask(String taskId, TaskBean bean,
			ArrayList<TaskBean> tasks);

	/**
	 * 任务队列开始执行时触发，可能包含多个单个任务
	 * 
	 * @param taskId
	 * @param tasks
	 */
	public void onStartTaskList(String taskId, ArrayList<TaskBean> tasks);

	public void onServiceDestroy();
}
