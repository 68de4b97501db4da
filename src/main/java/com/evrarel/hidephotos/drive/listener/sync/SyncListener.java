package com.evrarel.hidephotos.drive.listener.sync;

public interface SyncListener {

    void onSyncStarted();
    /**
     * The flag tells whether this sync transferred anything.
     */
    void onSyncFinished(boolean hasSyncedSomething);

}
