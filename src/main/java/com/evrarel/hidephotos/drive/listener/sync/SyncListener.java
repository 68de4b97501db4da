package com.evrarel.hidephotos.drive.listener.sync;

public interface SyncListener {

    void onSyncStarted();
    /**
     * The flag tells whether the sync request succeeded.
     */
    void onSyncFinished(boolean success);

}
