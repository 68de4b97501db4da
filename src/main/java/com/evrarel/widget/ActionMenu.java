/*
 * Implements the Menu interface over an ArrayList of ActionMenuItem kept in insertion order. add
 * creates items, and lookups by id, removals and group-wide updates all scan that list linearly.
 * The ids given to add decide what findItem, removeItem and performIdentifierAction can reach, and
 * group ids decide what the setGroup methods and removeGroup touch.
 */
package com.evrarel.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

/** A plain list of ActionMenuItems for the frame's own action bar and popup. */
public class ActionMenu implements Menu {

    private final Context context;
    /**
     * Insertion order is the display order. The order argument given to add is stored on the item
     * but is not used here to sort.
     */
    private final ArrayList<ActionMenuItem> items = new ArrayList<ActionMenuItem>();

    public ActionMenu(Context context) {
        this.context = context;
    }

    /**
     * Gives typed access for callers that need an ActionMenuItem. Like getItem, it throws
     * IndexOutOfBoundsException outside 0..size-1.
     */
    public ActionMenuItem getActionItem(int index) {
        return items.get(index);
    }

    /**
     * Returns the first match. With duplicate ids, including the id 0 that add(title) gives every
     * item, findItem, removeItem and performIdentifierAction reach only the earliest such item.
     */
    private int findItemIndex(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemId() == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public MenuItem add(CharSequence title) {
        // Every item added by title alone gets group 0, id 0 and order 0.
        return add(0, 0, 0, title);
    }

    @Override
    public MenuItem add(int titleRes) {
        return add(0, 0, 0, titleRes);
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        ActionMenuItem item = new ActionMenuItem(context, groupId, itemId, order, title);
        items.add(item);
        return item;
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        // The resource is resolved to a string at once, so the title is fixed text from then on.
        return add(groupId, itemId, order, context.getString(titleRes));
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        return null;
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        return null;
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        return null;
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        return null;
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller,
                                Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
        return 0;
    }

    @Override
    public void removeItem(int id) {
        // Removes only the first item with this id; an id that is not found is ignored.
        int index = findItemIndex(id);
        if (index >= 0) {
            items.remove(index);
        }
    }

    @Override
    public void removeGroup(int groupId) {
        // Runs backwards so that removing an element does not shift the next one to be checked.
        // Going forwards, two adjacent members of the group would leave the second behind.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getGroupId() == groupId) {
                items.remove(i);
            }
        }
    }

    @Override
    public void clear() {
        items.clear();
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        for (ActionMenuItem item : items) {
            if (item.getGroupId() == group) {
                item.setCheckable(checkable);
            }
        }
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        for (ActionMenuItem item : items) {
            if (item.getGroupId() == group) {
                item.setVisible(visible);
            }
        }
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        for (ActionMenuItem item : items) {
            if (item.getGroupId() == group) {
                item.setEnabled(enabled);
            }
        }
    }

    @Override
    public boolean hasVisibleItems() {
        // An item counts as soon as it is visible, even when it is disabled.
        for (ActionMenuItem item : items) {
            if (item.isVisible()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public MenuItem findItem(int id) {
        int index = findItemIndex(id);
        return index >= 0 ? items.get(index) : null;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public MenuItem getItem(int index) {
        return items.get(index);
    }

    @Override
    public void close() {
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        return false;
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return false;
    }

    /** Invokes the item with this id; false when there is none or it did not handle the call. */
    @Override
    public boolean performIdentifierAction(int id, int flags) {
        int index = findItemIndex(id);
        return index >= 0 && items.get(index).invoke();
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
    }
}
