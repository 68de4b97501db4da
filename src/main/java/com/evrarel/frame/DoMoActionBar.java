/*
 * Builds an action bar from the domo_action_bar layout and acts as the listener for its menu items
 * and search text. The constructor inflates the layout with no parent, then picks the floating or
 * regular toolbar view inside it; getParentView stays null until getView() is attached somewhere.
 * Menu item clicks with the default settings, help, rate or share ids call the matching hook on
 * the hosting DoMoActivity, and text edits reach the SearchBarLisetner while search mode is on.
 * The package-private activity, menu, click listener and popup helper fields are read and replaced
 * by the item click listeners in this package.
 */
package com.evrarel.frame;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evrarel.appkit.R;
import com.evrarel.widget.ActionMenu;

public class DoMoActionBar implements TextWatcher, MenuItem.OnMenuItemClickListener, View.OnClickListener {
    Activity activity = null;
    ActionMenu actionMenu = null;
    private ViewGroup actionBarContainer = null;
    View.OnClickListener clickListener = null;
    private LayoutInflater layoutInflater = null;
    private boolean searchMode = false;
    private int maxVisibleItems = 4;
    private int overflowIconRes = R.drawable.badge_overlay_more_dark;
    /**
     * Replaced on every overflow tap; the previous popup is dismissed first so only the latest one
     * is showing.
     */
    MenuPopupHelper menuPopupHelper = null;
    private ViewGroup toolbar;
    private View actionBarView = null;
    private SearchBarLisetner searchBarListener = null;

    public DoMoActionBar(Activity activity, boolean floatToolbar) {
        this.activity = activity;
        this.layoutInflater = LayoutInflater.from(activity);
        this.actionBarView = this.layoutInflater.inflate(R.layout.domo_action_bar, null);
        initViews(floatToolbar);
    }

    private void initViews(boolean floatToolbar) {
        // Both lookups return null if the layout lacks the id; setToolbarVisible then throws a
        // NullPointerException on the null toolbar.
        this.actionBarContainer = (ViewGroup) findViewById(R.id.domo_action_bar_container);
        if (floatToolbar) {
            this.toolbar = (ViewGroup) findViewById(R.id.domo_action_bar_float_toolbar);
        } else {
            this.toolbar = (ViewGroup) findViewById(R.id.domo_action_bar_toolbar);
        }
    }

    public View findViewById(int id) {
        return this.actionBarView == null ? null : this.actionBarView.findViewById(id);
    }

    public View getView() {
        return this.actionBarView;
    }

    public ViewGroup getActionBarContainer() {
        return this.actionBarContainer;
    }

    /**
     * Null until the inflated view is added to a parent.
     */
    public ViewGroup getParentView() {
        if (this.actionBarView != null) {
            return (ViewGroup) this.actionBarView.getParent();
        }
        return null;
    }

    public void setToolbarVisible(boolean visible) {
        int visibility;
        if (visible) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        this.toolbar.setVisibility(visibility);
    }

    public void hideToolbar() {
        setToolbarVisible(false);
    }

    @Override
    public void onClick(View v) {
        if (!v.isShown()) {
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (this.activity instanceof DoMoActivity) {
            DoMoActivity domoActivity = (DoMoActivity) this.activity;
            int itemId = menuItem.getItemId();
            if (itemId == R.id.default_menu_settings) {
                domoActivity.onSettingsSelected();
            } else if (itemId == R.id.default_menu_help) {
                domoActivity.onHelpSelected();
            } else if (itemId == R.id.default_menu_rate) {
                domoActivity.rateApp();
            } else if (itemId == R.id.default_menu_share) {
                domoActivity.shareApp();
            }
        }
        // Reports every click as handled, including unknown ids and hosts that are not a
        // DoMoActivity.
        return true;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Text changes are dropped unless search mode is on and a listener is set; the listener
        // receives the full text after each edit.
        if (this.searchMode && this.searchBarListener != null) {
            this.searchBarListener.onSearchTextChanged(s.toString());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public interface SearchBarLisetner {
        void onSearchTextChanged(String searchText);
    }
}
