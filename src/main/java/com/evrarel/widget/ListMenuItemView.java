/*
 * Builds a horizontal row in code: an icon, then a single-line title 16 dp to its right.
 * initialize fills the row from an ActionMenuItem. setForceShowIcon must be called before
 * initialize to take effect, because the icon's visibility is decided only there.
 */
package com.evrarel.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Row of the popup menu: the item's icon and title; pressed rows show the highlight colour. */
public class ListMenuItemView extends LinearLayout {

    private final ImageView iconView;
    private final TextView titleView;
    private boolean forceShowIcon;

    public ListMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        iconView = new ImageView(context);
        titleView = new TextView(context);
        titleView.setSingleLine();
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Converts 16 dp to pixels; on a screen with density 2 the margin is 32 px.
        titleParams.leftMargin = Math.round(16 * getResources().getDisplayMetrics().density);
        addView(titleView, titleParams);
    }

    public void setHighlightColor(int color) {
        // States not listed, including the normal one, match no drawable, so an idle row has no
        // background colour.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
        background.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(color));
        setBackground(background);
    }

    public void setForceShowIcon(boolean forceShowIcon) {
        this.forceShowIcon = forceShowIcon;
    }

    public void initialize(ActionMenuItem item, int menuType) {
        titleView.setText(item.getTitle());
        iconView.setImageDrawable(item.getIcon());
        // The icon is shown only when it is both forced and present. GONE removes its width from
        // the layout, so the title starts right after its own margin.
        iconView.setVisibility(forceShowIcon && item.getIcon() != null ? View.VISIBLE : View.GONE);
        // Both the row and the title are disabled together so the text also takes its disabled
        // look.
        setEnabled(item.isEnabled());
        titleView.setEnabled(item.isEnabled());
    }
}
