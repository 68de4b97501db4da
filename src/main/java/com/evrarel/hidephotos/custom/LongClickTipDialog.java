/*
 * Popup of the custom_long_click_tip layout, full width and as tall as its content; the last
 * constructor argument makes it not focusable. The long-click listener is only passed on to the
 * inflated view, and the caller shows and dismisses the popup.
 */
package com.evrarel.hidephotos.custom;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.evrarel.hidephotos.R;

/**
 * Tip laid over the toolbar (shown with showAsDropDown(toolbar, 0, -toolbar.getHeight())) telling
 * the user to long-press the title. A long press on the tip runs the listener given to
 * setOnLongClickListener, as a long press on the toolbar does. It takes no focus and ignores
 * touches outside, so the back key still reaches the activity, which dismisses it.
 */
public class LongClickTipDialog extends PopupWindow {

    private View contentView;

    public LongClickTipDialog(Activity activity) {
        super(LayoutInflater.from(activity).inflate(R.layout.custom_long_click_tip, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        contentView = getContentView();
        // Touches outside the popup are not delivered to it, so they reach the window beneath.
        setOutsideTouchable(false);
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        contentView.setOnLongClickListener(listener);
    }
}
