/*
 * Shows an about screen: it inflates its layout, hides the host's action bar, fills the version
 * label from the installed package's versionName, and sends taps on the back, website, support and
 * history views through one onClick switch. Back finishes the hosting activity, and the other
 * three hand off to RI helpers.
 */
package com.evrarel.hidephotos.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrarel.frame.DoMoFragment;
import com.evrarel.hidephotos.R;
import com.evrarel.hidephotos.basic.RI;

public class SettingAboutFragment extends DoMoFragment {

	/**
	 * Set only in init from the package manager lookup, and stays null if that lookup throws.
	 */
	private PackageInfo packInfo = null;

	private ImageView mBackView;
	private TextView mVersionView;
	private TextView mWebsiteView;
	private TextView mSupportView;
	private TextView mHistoryView;

	@Override
	public void ui(int what, Message msg) {

	}

	@Override
	public void init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_setting_about, null);

		mBackView = (ImageView) rootView
				.findViewById(R.id.fragment_setting_about_title_back);
		mVersionView = (TextView) rootView
				.findViewById(R.id.fragment_setting_about_version);
		mWebsiteView = (TextView) rootView
				.findViewById(R.id.fragment_setting_about_web);
		mSupportView = (TextView) rootView
				.findViewById(R.id.fragment_setting_about_support);
		mHistoryView = (TextView) rootView
				.findViewById(R.id.fragment_setting_about_history);

		// The action bar is hidden, and the layout's own back view, wired below, closes the screen
		// instead.
		mDoMoActivity.hideActionBar();

		try {
			packInfo = mActivity.getPackageManager().getPackageInfo(
					mActivity.getPackageName(), 0);

			// Prefixes the versionName, so a versionName of 2.1 shows as v2.1. On
			// NameNotFoundException the label keeps whatever text the layout gave it.
			String versionStr = "v" + packInfo.versionName;
			mVersionView.setText(versionStr);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// All four views share this fragment's onClick, and any id it does not handle falls
		// through to super.onClick.
		mBackView.setOnClickListener(this);
		mWebsiteView.setOnClickListener(this);
		mSupportView.setOnClickListener(this);
		mHistoryView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_setting_about_title_back:
			mActivity.finish();
			break;
		case R.id.fragment_setting_about_web:
			// Website and support both call RI.markExiting before leaving, while the changelog
			// entry does not.
			RI.markExiting();
			RI.openUrl(mActivity, "http://www.vendor.example");
			break;
		case R.id.fragment_setting_about_support:
			RI.markExiting();
			RI.sendFeedback(mActivity, null);
			break;
		case R.id.fragment_setting_about_history:
			RI.showChangelog(mActivity);
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mDoMoActivity.onFragmentResumed();
	}
}
