/*
 * Callback for how a Google Drive connection attempt ends: cancelled, failed or connected.
 */
package com.evrarel.hidephotos.drive.listener.connect;

public interface GoogleDriveConnectListener {

    public abstract void onCancelled();

    public abstract void onFailure(String errorMsg);

    public abstract void onConnected();
}
