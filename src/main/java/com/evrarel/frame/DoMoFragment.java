/*
 * Subclasses must assign rootView inside init and handle their messages in ui. onAttach runs
 * before onCreate and onCreateView, so mActivity and mDoMoActivity are already set when init runs.
 * Any thread may post to mHandler, and ui() then runs on the main thread. Menu creation is routed
 * through onCreateCustomOptionsMenus, which does nothing unless overridden.
 */
package com.evrarel.frame;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base fragment hosted by a DoMoActivity: init() builds rootView, messages sent to mHandler reach
 * ui(), and onCreateCustomOptionsMenus() fills the options menu.
 */
public abstract class DoMoFragment extends Fragment implements View.OnClickListener {

    public AppCompatActivity mActivity;
    public DoMoActivity mDoMoActivity;
    public View rootView;

    /**
     * Bound to the main looper whichever thread creates the fragment; msg.what picks the case in
     * ui and the whole message carries any payload.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            ui(msg.what, msg);
        }
    };

    public abstract void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void ui(int what, Message msg);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (AppCompatActivity) context;
        // Both casts need a host that is a DoMoActivity; any other host throws ClassCastException
        // here.
        mDoMoActivity = (DoMoActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If init leaves rootView null, null is returned and the fragment has no view.
        init(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        onCreateCustomOptionsMenus(menu, inflater);
    }

    public void onCreateCustomOptionsMenus(Menu menu, MenuInflater inflater) {
    }

    public View findViewById(int id) {
        // Returns null before init has set rootView, e.g. when called before onCreateView.
        return rootView == null ? null : rootView.findViewById(id);
    }

    public boolean isFragmentWithoutDoMoActionBar() {
        return false;
    }

    @Override
    public void onClick(View v) {
    }
}
