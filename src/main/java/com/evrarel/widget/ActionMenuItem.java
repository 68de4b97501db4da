/*
 * Holds one menu item's state in plain fields, with setters that return this so calls can be
 * chained. Resource-based setters resolve through the stored context at call time and then fall
 * into their value-based twins. ActionMenu creates the items and calls invoke from
 * performIdentifierAction. ListMenuItemView reads the title, icon and enabled flag to draw a row.
 */
package com.evrarel.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/** One item of an ActionMenu; invoke() runs its click listener. */
public class ActionMenuItem implements MenuItem {

    /**
     * The context is needed only to resolve resource ids for the title, icon and action view.
     */
    private final Context context;
    /**
     * id, groupId and order are fixed at construction. ActionMenu matches items on id and groupId.
     */
    private final int id;
    private final int groupId;
    private final int order;
    private CharSequence title;
    private CharSequence titleCondensed;
    private Drawable icon;
    private Intent intent;
    private char numericShortcut;
    private char alphabeticShortcut;
    private boolean checkable;
    private boolean checked;
    /**
     * Items start visible and enabled, so a fresh item counts for hasVisibleItems and draws as
     * enabled.
     */
    private boolean visible = true;
    private boolean enabled = true;
    private View actionView;
    private OnMenuItemClickListener clickListener;

    /**
     * The argument order is groupId before id, the same as Menu.add. Swapping them would file the
     * item under the wrong id, and findItem would miss it.
     */
    public ActionMenuItem(Context context, int groupId, int id, int order, CharSequence title) {
        this.context = context;
        this.groupId = groupId;
        this.id = id;
        this.order = order;
        this.title = title;
    }

    /** Returns true when the click listener handled the item. */
    public boolean invoke() {
        // With no listener set, nothing runs and the result is false. Otherwise the listener
        // receives this item, and its answer passes straight through to the caller.
        return clickListener != null && clickListener.onMenuItemClick(this);
    }

    @Override
    public int getItemId() {
        return id;
    }

    @Override
    public int getGroupId() {
        return groupId;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public MenuItem setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    @Override
    public MenuItem setTitle(int title) {
        return setTitle(context.getString(title));
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public MenuItem setTitleCondensed(CharSequence title) {
        this.titleCondensed = title;
        return this;
    }

    @Override
    public CharSequence getTitleCondensed() {
        // Falls back to the full title when no condensed one was set; both may be null.
        return titleCondensed != null ? titleCondensed : title;
    }

    @Override
    public MenuItem setIcon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    @Override
    public MenuItem setIcon(int iconRes) {
        // The drawable is resolved through the stored context at call time and then kept.
        return setIcon(context.getDrawable(iconRes));
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public MenuItem setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar) {
        // Sets both shortcuts at once. Each field holds the zero char until it is set.
        numericShortcut = numericChar;
        alphabeticShortcut = alphaChar;
        return this;
    }

    @Override
    public MenuItem setNumericShortcut(char numericChar) {
        numericShortcut = numericChar;
        return this;
    }

    @Override
    public char getNumericShortcut() {
        return numericShortcut;
    }

    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar) {
        alphabeticShortcut = alphaChar;
        return this;
    }

    @Override
    public char getAlphabeticShortcut() {
        return alphabeticShortcut;
    }

    @Override
    public MenuItem setCheckable(boolean checkable) {
        // checkable and checked are independent: setChecked(true) is stored even on an item that
        // is not checkable.
        this.checkable = checkable;
        return this;
    }

    @Override
    public boolean isCheckable() {
        return checkable;
    }

    @Override
    public MenuItem setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public MenuItem setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public MenuItem setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean hasSubMenu() {
        return false;
    }

    @Override
    public SubMenu getSubMenu() {
        return null;
    }

    @Override
    public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
        // Replaces any earlier listener. Passing null removes it, after which invoke returns
        // false.
        this.clickListener = menuItemClickListener;
        return this;
    }

    @Override
    public ContextMenu.ContextMenuInfo getMenuInfo() {
        return null;
    }

    @Override
    public void setShowAsAction(int actionEnum) {
    }

    @Override
    public MenuItem setShowAsActionFlags(int actionEnum) {
        return this;
    }

    @Override
    public MenuItem setActionView(View view) {
        this.actionView = view;
        return this;
    }

    @Override
    public MenuItem setActionView(int resId) {
        // Inflates with no parent, so the XML root's layout params are dropped. The root view
        // becomes the action view.
        return setActionView(View.inflate(context, resId, null));
    }

    @Override
    public View getActionView() {
        return actionView;
    }

    @Override
    public MenuItem setActionProvider(ActionProvider actionProvider) {
        return this;
    }

    @Override
    public ActionProvider getActionProvider() {
        return null;
    }

    @Override
    public boolean expandActionView() {
        return false;
    }

    @Override
    public boolean collapseActionView() {
        return false;
    }

    @Override
    public boolean isActionViewExpanded() {
        return false;
    }

    @Override
    public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
        return this;
    }
}
