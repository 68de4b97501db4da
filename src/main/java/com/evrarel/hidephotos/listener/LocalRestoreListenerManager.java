/*
 * Keeps one process-wide list of LocalRestoreListener objects and passes restore start and end
 * events to each of them on the calling thread.
 */
package com.evrarel.hidephotos.listener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalRestoreListenerManager {

	/**
	 * The list is copy-on-write, so a listener may add or remove listeners during a notify loop,
	 * which iterates over a snapshot.
	 */
	private List<LocalRestoreListener> listeners = new CopyOnWriteArrayList<LocalRestoreListener>();
	private static LocalRestoreListenerManager instance = null;

	private LocalRestoreListenerManager() {}

	public synchronized static LocalRestoreListenerManager getInstance() {
		if (instance == null) {
			instance = new LocalRestoreListenerManager();
		}
		return instance;
	}

	/**
	 * Duplicates are not rejected, so a listener added twice is called twice for each event.
	 */
	public void addListener(LocalRestoreListener listener) {
		this.listeners.add(listener);
	}

	public void removeListener(LocalRestoreListener listener) {
		if(this.listeners.contains(listener)){
			this.listeners.remove(listener);
		}
	}
	
	public void notifyRestoreStart() {
		for (LocalRestoreListener listener : listeners) {
			listener.onRestoreStart();
		}
	}

	public void notifyRestoreEnd() {
		for (LocalRestoreListener listener : listeners) {
			listener.onRestoreEnd();
		}
	}
}
