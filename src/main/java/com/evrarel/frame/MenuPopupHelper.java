/*
 * Shows the visible items of an ActionMenu in a modal ListPopupWindow anchored to a view, and runs
 * the chosen item's action after the popup closes. showMenu builds the adapter and popup, sizes
 * the popup to its widest row and listens for layout passes on the anchor's view tree. A click
 * only records the row and dismisses; onDismiss then closes the menu, unregisters the listener and
 * calls runPendingAction, which performs the item and notifies the callback if one is set.
 */
package com.evrarel.frame;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

import com.evrarel.appkit.R;
import com.evrarel.widget.ActionMenu;
import com.evrarel.widget.ActionMenuItem;
import com.evrarel.widget.ListMenuItemView;

public class MenuPopupHelper implements View.OnKeyListener, ViewTreeObserver.OnGlobalLayoutListener, AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {
    private Context context;
    private ViewTreeObserver observer;
    private MenuPopupHelper.MenuAdapter adapter;
    private ActionMenu menu;
    private MenuPopupHelper.Callback callback;
    private View anchorView;
    private ListPopupWindow popup;
    /**
     * Visible-item index of the clicked row, or -1 when nothing is waiting; set by onItemClick and
     * used only after the popup is gone.
     */
    private int pendingItemIndex;
    private LayoutInflater inflater;
    boolean forceShowIcon;
    /**
     * Row layout inflated by the adapter; its root must be a ListMenuItemView because getView
     * casts to it.
     */
    static final int popupItemLayout;

    static {
        popupItemLayout = R.layout.popup_menu_item_layout;
    }

    public MenuPopupHelper(Context context, ActionMenu menu, View anchor) {
        this(context, menu, anchor, false);
    }

    public MenuPopupHelper(Context context, ActionMenu menu, View anchor, boolean overflowOnly) {
        this.forceShowIcon = true;
        this.pendingItemIndex = -1;
        this.menu = menu;
        this.context = context;
        this.anchorView = anchor;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Called from onDismiss; the stored index counts visible rows, so getVisibleItem turns it into
     * the menu item, and the index is cleared before the callback runs.
     */
    private void runPendingAction() {
        if (this.pendingItemIndex != -1) {
            MenuPopupHelper.MenuAdapter adapter = this.adapter;
            ActionMenuItem menuItem = adapter.getVisibleItem(this.pendingItemIndex);
            adapter.menu.performIdentifierAction(menuItem.getItemId(), 0);
            this.pendingItemIndex = -1;
            if (this.callback != null) {
                this.callback.onMenuItemSelected(adapter.menu, menuItem);
            }
        }
    }

    public void show() {
        // Drops any selection left from an earlier popup so dismissing this one runs no stale
        // action.
        pendingItemIndex = -1;
        if (!showMenu()) {
            throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
        }
    }

    /**
     * Returns false and shows nothing when there is no anchor; a fresh popup and adapter are built
     * on every call.
     */
    public boolean showMenu() {
        this.popup = new ListPopupWindow(this.context, null, 0);
        this.popup.setBackgroundDrawable(this.context.getDrawable(R.drawable.toolbar_dropdown_popwindow_background));
        this.popup.setOnDismissListener(this);
        this.popup.setOnItemClickListener(this);
        this.adapter = new MenuPopupHelper.MenuAdapter(this.menu);
        this.popup.setAdapter(this.adapter);
        this.popup.setModal(true);

        // widen the popup to fit its widest item
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View itemView = adapter.getView(i, null, null);
            // Unspecified in both directions, so each item reports its natural width.
            itemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int itemWidth = itemView.getMeasuredWidth();
            // The popup's width starts at the negative wrap-content constant, so the first row
            // always sets it; rows of 180, 240 and 200 px leave it at 240.
            if (itemWidth > popup.getWidth()) {
                popup.setWidth(itemWidth);
            }
        }

        boolean shown = false;
        if (this.anchorView != null) {
            // Registers only when no observer is held, so a repeated call does not add the
            // listener twice.
            boolean addListener = this.observer == null;
            this.observer = this.anchorView.getViewTreeObserver();
            if (addListener) {
                this.observer.addOnGlobalLayoutListener(this);
            }

            this.popup.setAnchorView(this.anchorView);
            this.popup.show();
            // The list view exists only once the popup is shown, so the key listener is attached
            // after show().
            this.popup.getListView().setOnKeyListener(this);
            shown = true;
        }

        return shown;
    }

    public void dismiss() {
        if (isShowing()) {
            popup.dismiss();
        }
    }

    public boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    /**
     * Runs however the popup closed. A view tree observer can stop being alive, so a dead one is
     * swapped for the anchor's current observer before removing the listener; the pending action
     * runs last, after the menu is closed.
     */
    public void onDismiss() {
        popup = null;
        menu.close();
        if (observer != null) {
            if (!observer.isAlive()) {
                observer = this.anchorView.getViewTreeObserver();
            }

            observer.removeGlobalOnLayoutListener(this);
            observer = null;
        }
        runPendingAction();
    }

    /**
     * While showing, each layout pass re-shows the popup at the anchor's new position, or
     * dismisses it once the anchor is gone or hidden.
     */
    public void onGlobalLayout() {
        if (isShowing()) {
            if (anchorView != null && anchorView.isShown()) {
                if (isShowing()) {
                    popup.show();
                }
            } else {
                dismiss();
            }
        }
    }

    /**
     * position counts visible items only, matching getVisibleItem; the action waits until
     * onDismiss.
     */
    public void onItemClick(AdapterView<?> view, View itemView, int position, long id) {
        pendingItemIndex = position;
        popup.clearListSelection();
        dismiss();
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Menu and back close the popup. Any other key is passed on.
        if (keyCode != KeyEvent.KEYCODE_MENU) {
            if (keyCode != KeyEvent.KEYCODE_BACK) {
                return false;
            }
        }
        // Only the first key-up closes the popup. Key-down and repeats are ignored.
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }
        if (event.getRepeatCount() != 0) {
            return false;
        }
        dismiss();
        return true;
    }

    public interface Callback {
        boolean onMenuItemSelected(ActionMenu menu, MenuItem item);
    }

    private class MenuAdapter extends BaseAdapter {
        private ActionMenu menu;

        public MenuAdapter(ActionMenu menu) {
            this.menu = menu;
        }

        /**
         * Counts visible items while scanning the whole menu. For visibility [shown, hidden,
         * shown] and index 1, count becomes 0 at i=0, stays 0 at i=1 and reaches 1 at i=2, so item
         * 2 is returned.
         */
        public ActionMenuItem getVisibleItem(int index) {
            int count = -1;
            int numItems = menu.size();
            for (int i = 0; i < numItems; i++) {
                count += menu.getActionItem(i).isVisible() ? 1 : 0;
                if (count == index) {
                    // position of the index-th visible item in the whole menu
                    return menu.getActionItem(i);
                }
            }

            return menu.getActionItem(count);
        }

        /**
         * Hidden items get no row.
         */
        @Override
        public int getCount() {
            int count = 0;
            int numItems = menu.size();
            for (int i =  0; i < numItems; i++) {
                count += menu.getActionItem(i).isVisible() ? 1 : 0;

            }

            return count;
        }

        @Override
        public Object getItem(int index) {
            return getVisibleItem(index);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * The width pass in showMenu passes a null convertView, so a fresh row is inflated per
         * item; every call re-applies the highlight colour and icon setting before binding the
         * item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = inflater.inflate(MenuPopupHelper.popupItemLayout, null);
            } else {
                view = convertView;
            }

            ListMenuItemView itemView = (ListMenuItemView)view;
            itemView.setHighlightColor(ResourcesCompat.getColor(context.getResources(), R.color.material_deep_teal_200, null));
            itemView.setForceShowIcon(MenuPopupHelper.this.forceShowIcon);
            ActionMenuItem actionItem = getVisibleItem(position);
            itemView.initialize(actionItem, 0);
            return view;
        }
    }
}
