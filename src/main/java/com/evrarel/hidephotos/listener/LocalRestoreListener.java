/*
 * Callback pair a listener receives when a local restore starts and ends.
 */
package com.evrarel.hidephotos.listener;

public interface LocalRestoreListener {
	public void onRestoreStart();
	
	public void onRestoreEnd();
}
