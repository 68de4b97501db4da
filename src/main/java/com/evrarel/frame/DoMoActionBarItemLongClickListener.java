/*
 * Long-pressing an action bar item toasts its title when the title is non-empty; the press is
 * reported as handled either way, so no click follows.
 */
package com.evrarel.frame;

import android.text.TextUtils;
import android.view.View;

import com.evrarel.frame.util.Util;
import com.evrarel.widget.ActionMenuItem;

class DoMoActionBarItemLongClickListener implements View.OnLongClickListener {
	DoMoActionBar actionBar;
	ActionMenuItem menuItem;

	@Override
	public boolean onLongClick(View v) {
		if (!TextUtils.isEmpty(this.menuItem.getTitle())) {
			Util.showToast(this.actionBar.activity, this.menuItem.getTitle().toString());
		}
		return true;
	}
}
