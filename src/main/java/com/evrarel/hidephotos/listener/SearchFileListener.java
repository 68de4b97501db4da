/*
 * Callback that receives each File a file search reports as found.
 */
package com.evrarel.hidephotos.listener;

import java.io.File;

public interface SearchFileListener {
	public void onFileFound(File file);
}
