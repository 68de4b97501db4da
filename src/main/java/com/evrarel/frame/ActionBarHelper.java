/*
 * Keeps one search flag that callers read and reset; the only write, in clearSearch, sets it to
 * false, so isInSearchMode stays false.
 */
package com.evrarel.frame;

import android.app.Activity;

/** Search state of the activity's action bar; no screen enters search mode yet. */
public class ActionBarHelper {

    private boolean searchMode = false;

    public ActionBarHelper(Activity activity) {
    }

    public boolean isInSearchMode() {
        return searchMode;
    }

    public void clearSearch() {
        searchMode = false;
    }
}
