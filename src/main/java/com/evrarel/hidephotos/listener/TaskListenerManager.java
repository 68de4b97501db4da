/*
 * Process-wide registry of TaskListener objects that relays task queue events to every registered
 * listener, with one notify method per callback. Listeners are called in registration order on the
 * caller's thread.
 */
package com.evrarel.hidephotos.listener;

import com.evrarel.hidephotos.bean.TaskBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaskListenerManager {

	/**
	 * Copy-on-write: each notify loop walks a snapshot, so a listener may unregister itself inside
	 * a callback without a ConcurrentModificationException.
	 */
	private List<TaskListener> listeners;

	/**
	 * 单例
	 */
	private static TaskListenerManager instance = null;

	private TaskListenerManager() {
		listeners = new CopyOnWriteArrayList<TaskListener>();
	}

	/**
	 * Created lazily, and synchronized so that concurrent first calls share one instance.
	 */
	public synchronized static TaskListenerManager getInstance() {
		if (instance == null) {
			instance = new TaskListenerManager();
		}
		return instance;
	}

	public void addListener(TaskListener listener) {
		this.listeners.add(listener);
	}

	/**
	 * Removes one occurrence, so a listener added twice stays registered once.
	 */
	public void removeListener(TaskListener listener) {
		if (this.listeners.contains(listener)) {
			this.listeners.remove(listener);
		}
	}

	public void notifySingleTaskRunning(String taskId, TaskBean bean,
			ArrayList<TaskBean> tasks) {
		for (TaskListener listener : this.listeners) {
			listener.onRunSingleTask(taskId, bean, tasks);
		}
	}

	public void notifySingleTaskFinished(String taskId, TaskBean bean,
			ArrayList<TaskBean> tasks) {
		for (TaskListener listener : this.listeners) {
			listener.onFinishSingleTask(taskId, bean, tasks);
		}
	}

	public void notifyTaskListFinished(String taskId, int resultCode,
			ArrayList<TaskBean> tasks) {
		for (TaskListener listener : this.listeners) {
			listener.onFinishTaskList(taskId, resultCode, tasks);
		}
	}

	public void notifyTaskListStarted(String taskId,
			ArrayList<TaskBean> tasks) {
		for (TaskListener listener : this.listeners) {
			listener.onStartTaskList(taskId, tasks);
		}
	}

	/**
	 * Carries no taskId or task list.
	 */
	public void notifyServiceDestroyed() {
		for (TaskListener listener : this.listeners) {
			listener.onServiceDestroy();
		}
	}
}
