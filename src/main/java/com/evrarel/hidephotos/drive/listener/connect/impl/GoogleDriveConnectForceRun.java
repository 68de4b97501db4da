/*
 * Abstract listener that adds nothing, so subclasses must implement all three callbacks.
 */
package com.evrarel.hidephotos.drive.listener.connect.impl;

import com.evrarel.hidephotos.drive.listener.connect.GoogleDriveConnectListener;

public abstract class GoogleDriveConnectForceRun implements GoogleDriveConnectListener{
}
