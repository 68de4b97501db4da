/*
 * Displays a static help layout, sets the activity title to the help string and reports each
 * resume to the host activity, while ui ignores every message.
 */
package com.evrarel.hidephotos.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evrarel.frame.DoMoFragment;
import com.evrarel.hidephotos.R;

public class SettingHelpFragment extends DoMoFragment {

	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_setting_help, null);
		mActivity.setTitle(R.string.setting_help);
	}

	@Override
	public void ui(int what, Message msg) {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mDoMoActivity.onFragmentResumed();
	}

}
