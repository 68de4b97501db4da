/*
 * Shows one fragment at a time in a container view, picked by the selected tab of a TabHost.
 * addTab stores each tab's fragment class and arguments under its tag and gives the tab an empty
 * placeholder view. onTabChanged, called by the TabHost, detaches the previous tab's fragment and
 * adds or reattaches the new one in one transaction, so each tab's fragment is created once and
 * reused afterwards.
 */
package com.evrarel.frame;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;

public class TabManager implements TabHost.OnTabChangeListener {

    private FragmentActivity activity;
    private TabInfo lastTab;
    private int containerId;
    private HashMap<String, TabManager.TabInfo> tabs;
    private TabHost.OnTabChangeListener externalListener;

    public TabManager(FragmentActivity activity, int containerId) {
        this.activity = activity;
        this.containerId = containerId;
        this.tabs = new HashMap<String, TabManager.TabInfo>();
    }

    /**
     * Registers the tab's fragment class before adding the tab, so the TabHost's first selection
     * finds it. Set this manager as the TabHost's tab change listener first.
     */
    public void addTab(TabHost tabHost, TabHost.TabSpec tabSpec, Class<?> clazz, Bundle args) {
        tabSpec.setContent(new DummyTabFactory(this.activity));
        TabManager.TabInfo info = new TabManager.TabInfo();
        info.tag = tabSpec.getTag();
        info.clazz = clazz;
        info.args = args;
        // A repeated tag replaces the earlier entry, dropping any fragment it held.
        this.tabs.put(info.tag, info);
        tabHost.addTab(tabSpec);
    }

    public void onTabChanged(String tabId) {
        if (this.externalListener != null) {
            this.externalListener.onTabChanged(tabId);
        }

        // An unregistered tag gives null: the old fragment is still detached and nothing new is
        // shown.
        TabManager.TabInfo newTab = this.tabs.get(tabId);
        if (this.lastTab != newTab) {
            FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();
            if (this.lastTab != null && this.lastTab.fragment != null) {
                // Detach keeps the fragment instance and its state but removes its view, so
                // switching back reattaches it instead of creating a new one.
                transaction.detach(this.lastTab.fragment);
            }

            if (newTab != null) {
                if (newTab.fragment == null) {
                    newTab.fragment = Fragment.instantiate(this.activity, newTab.clazz.getName(), newTab.args);
                    // The tab tag doubles as the fragment tag, so the fragment can be found by it.
                    transaction.add(this.containerId, newTab.fragment, newTab.tag);
                } else {
                    transaction.attach(newTab.fragment);
                }
            }

            this.lastTab = newTab;
            // Commits even after the activity saved its state, then runs the transaction at once
            // so the new fragment is in place when this returns.
            transaction.commitAllowingStateLoss();
            this.activity.getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Tab content is a zero-size view because the fragments are drawn in the container, not inside
     * the TabHost.
     */
    static class DummyTabFactory implements TabHost.TabContentFactory {
        private Context context;

        DummyTabFactory(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String s) {
            View v = new View(this.context);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    static final class TabInfo {
        private String tag;
        private Class<?> clazz;
        private Bundle args;
        private Fragment fragment;
    }
}
