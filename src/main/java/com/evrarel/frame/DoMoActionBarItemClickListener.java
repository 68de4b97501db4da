/*
 * Handles a tap on one action bar item. An overflow item first notifies the bar's click listener,
 * then, if the bar's menu has items, dismisses any open popup and shows a new one anchored to
 * anchorView; any other item just invokes its menu item.
 */
package com.evrarel.frame;

import android.view.View;
import android.widget.LinearLayout;

import com.evrarel.widget.ActionMenuItem;

class DoMoActionBarItemClickListener implements View.OnClickListener {
	
	DoMoActionBar actionBar;
	ActionMenuItem menuItem;
	LinearLayout anchorView;
	boolean isOverflowItem;

	@Override
	public void onClick(View v) {
		if(isOverflowItem) {
			
			if(actionBar.clickListener != null) {
				actionBar.clickListener.onClick(v);
			}

			if(actionBar.actionMenu != null) {
				if(actionBar.actionMenu.size() > 0) {
					// popup
					if(actionBar.menuPopupHelper != null) {
						actionBar.menuPopupHelper.dismiss();
					}
					actionBar.menuPopupHelper = new MenuPopupHelper(actionBar.activity, actionBar.actionMenu, anchorView);
					actionBar.menuPopupHelper.show();
				}
			}
		}
		else {
			menuItem.invoke();
		}
	}

}
