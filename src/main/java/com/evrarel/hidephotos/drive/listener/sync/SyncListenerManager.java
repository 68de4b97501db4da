/*
 * Registry that passes sync start and finish events to each registered SyncListener, in the order
 * they were added. The copy-on-write list lets a listener add or remove listeners during a
 * notification, and the loop already running keeps its snapshot.
 */
package com.evrarel.hidephotos.drive.listener.sync;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SyncListenerManager {

    private static SyncListenerManager instance;

    private List<SyncListener> listeners = new CopyOnWriteArrayList<>();

    private SyncListenerManager(){

    }

    public static synchronized SyncListenerManager getInstance() {
        if (instance == null) {
            instance = new SyncListenerManager();
        }

        return instance;
    }

    public  void addListener(SyncListener listener) {
        listeners.add(listener);
    }
    public void notifySyncFinished(boolean success) {
        for (SyncListener l : listeners) {
            l.onSyncFinished(success);
        }
    }
    public void notifySyncStarted() {
        for (SyncListener l : listeners) {
            l.onSyncStarted();
        }
    }

    public void removeListener(SyncListener l){
        // Removes only one occurrence, so a listener that was added twice still gets events.
        if(listeners.contains(l)){
            listeners.remove(l);
        }
    }
}
