package com.evrarel.hidephotos.listener;

import com.evrarel.hidephotos.bean.TaskBean;

import java.util.ArrayList;

/**
 * Callbacks for task queues keyed by taskType, in this order: list started, then each task run and
 * finished, then list finished.
 */
public interface TaskListener {
	/**
	 * 单个任务完成时触发
	 * 
	 * @param taskType
	 * @param bean
	 * @param complete
	 */
	public void onFinishSingleTask(String taskType, TaskBean bean,
			ArrayList<TaskBean> complete);

	/**
	 * 任务队列完成触发，可能包含多个单个任务
	 * 
	 * @param taskType
	 * @param resultCode
	 * @param failures
	 */
	public void onFinishTaskList(String taskType, int resultCode,
			ArrayList<TaskBean> failures);

	/**
	 * 单个任务执行时回调
	 * 
	 * @param taskType
	 * @param bean
	 * @param complete
	 */
	public void onRunSingleTask(String taskType, TaskBean bean,
			ArrayList<TaskBean> complete);

	/**
	 * 任务队列开始执行时触发，可能包含多个单个任务
	 * 
	 * @param taskType
	 * @param tasks
	 */
	public void onStartTaskList(String taskType, ArrayList<TaskBean> tasks);

	public void onServiceDestroy();
}
