/*
 * Shows media buckets in a two-column grid and refreshes them on each resume. The show type comes
 * from the arguments and decides the source: MediaService for the hide type, SystemMediaUtil for
 * any other. A tap opens AgentActivity on that bucket with the same show type. For non-hide types
 * the menu offers a camera shortcut.
 */
package com.evrarel.hidephotos.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evrarel.frame.DoMoFragment;
import com.evrarel.hidephotos.R;
import com.evrarel.hidephotos.activity.AgentActivity;
import com.evrarel.hidephotos.adapter.PickBucketAdapter;
import com.evrarel.hidephotos.bean.MediaBean;
import com.evrarel.hidephotos.bean.MediaBucketBean;
import com.evrarel.hidephotos.database.service.MediaService;
import com.evrarel.hidephotos.utils.SystemMediaUtil;

import java.util.ArrayList;

public class MainFragment extends DoMoFragment {

	private RecyclerView recyclerview;
	private PickBucketAdapter pickBucketAdapter;

	private MediaBean.ShowType fragmentShowType = MediaBean.ShowType.visible;

	private MediaService mediaService = new MediaService();

	private ArrayList<MediaBucketBean> mediaBucketList = new ArrayList<MediaBucketBean>();

	@Override
	public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_main, null);

		recyclerview = (RecyclerView)rootView.findViewById(R.id.fragment_main_recyclerview);
		// Without a show type in the arguments, the default visible type is kept.
		if(getArguments() != null && getArguments().getSerializable("params_show_type") != null) {
			fragmentShowType = (MediaBean.ShowType)getArguments().getSerializable("params_show_type");
		}

		GridLayoutManager mGridLayoutManager = new GridLayoutManager(mActivity, 2);
		recyclerview.setLayoutManager(mGridLayoutManager);
		recyclerview.setOverScrollMode(View.OVER_SCROLL_NEVER);

		pickBucketAdapter = new PickBucketAdapter(this, mediaBucketList);
		recyclerview.setAdapter(pickBucketAdapter);

		pickBucketAdapter.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = recyclerview.getChildAdapterPosition(v);

				// Same extras as HideMainFragment's bucket tap, but no theme extra is passed.
				Intent intent = new Intent(mActivity, AgentActivity.class);
				intent.putExtra("extra_fragment", 2);
				intent.putExtra("params_media_bucket_path", mediaBucketList.get(position).path);
				intent.putExtra("params_media_bucket_name", mediaBucketList.get(position).bucketDisplayName);
				intent.putExtra("params_show_type", fragmentShowType);
				startActivity(intent);
			}
		});
	}

	@Override
	public void ui(int what, Message msg) {
	}

	@Override
	public void onCreateCustomOptionsMenus(Menu menu, MenuInflater inflater) {
		// The camera menu is added only for non-hide types, so hide screens have no options here.
		if(fragmentShowType != MediaBean.ShowType.hide) {
			inflater.inflate(R.menu.menu_main, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
			case R.id.menu_main_take_photo:
				// Opens a still-image camera app as a new task and marks the item as handled.
				// Other items go to the superclass.
				Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	@Override
	public void onResume() {
		super.onResume();
		mDoMoActivity.hideShadow();
		updateView();
	}

	/**
	 * 方法描述：更新列表
	 */
	private void updateView() {
		// The old list is cleared, then replaced by a new one, and the adapter is updated directly
		// rather than through a handler.
		mediaBucketList.clear();
		if(fragmentShowType == MediaBean.ShowType.hide) {
			mediaBucketList = mediaService.queryBuckets(null);
		} else {
			mediaBucketList = SystemMediaUtil.getInstance().queryMediaBuckets(mActivity, null);
		}
		if(pickBucketAdapter == null) {
			pickBucketAdapter = new PickBucketAdapter(this, mediaBucketList);
			recyclerview.setAdapter(pickBucketAdapter);
		} else {
			pickBucketAdapter.setBuckets(mediaBucketList);
		}
	}

}
