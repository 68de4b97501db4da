/*
 * Contract for hiding and showing an action bar on request.
 */
package com.evrarel.frame;

public interface ActionBarController {
	public void hideActionBar();
	public void showActionBar();
}
