/*
 * Shows media folders in a two-column grid. When the show type is hide, they come from the app's
 * own media database; otherwise they come from SystemMediaUtil. The list is reloaded on every
 * onResume. Tapping a folder opens AgentActivity with extra_fragment 5 and passes on the folder's
 * path and display name, the show type and the theme.
 */
package com.evrarel.hidephotos.fragment;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrarel.frame.DoMoFragment;
import com.evrarel.hidephotos.R;
import com.evrarel.hidephotos.activity.AgentActivity;
import com.evrarel.hidephotos.adapter.PickBucketAdapter;
import com.evrarel.hidephotos.basic.RI;
import com.evrarel.hidephotos.bean.MediaBean;
import com.evrarel.hidephotos.bean.MediaBucketBean;
import com.evrarel.hidephotos.database.service.MediaService;
import com.evrarel.hidephotos.utils.SystemMediaUtil;

import java.util.ArrayList;

/**
 * 选择媒体文件夹
 */
public class PickBucketFragment extends DoMoFragment {


    /**
     * Default when the arguments carry no "params_show_type"; it picks the folder source and is
     * passed on when a folder is opened.
     */
    private MediaBean.ShowType fragmentShowType = MediaBean.ShowType.visible;
    private MediaService mediaService = new MediaService();

    private ArrayList<MediaBucketBean> mediaBucketList = new ArrayList<>();
    private RecyclerView recyclerview;
    private PickBucketAdapter pickBucketAdapter;

    /**
     * Only forwarded to the next activity; it is not applied here.
     */
    private int themeId = R.style.CustomMainTheme;

    private void setTitle() {
        mActivity.setTitle(R.string.fragment_pick_bucket_title);
    }

    /**
     * Clears the old list, then replaces the field with the new one and hands that same list to
     * the adapter. The click listener indexes mediaBucketList by adapter position, so both must
     * refer to the same list.
     */
    private void updateView() {
        //更新数据
        mediaBucketList.clear();
        if (fragmentShowType == MediaBean.ShowType.hide) {
            // Both sources are queried with null.
            mediaBucketList = mediaService.queryBuckets(null);
        } else {
            mediaBucketList = SystemMediaUtil.getInstance().queryMediaBuckets(mActivity, null);
        }

        pickBucketAdapter.setBuckets(mediaBucketList);

    }

    @Override
    public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pick_bucket, null);

        recyclerview = (RecyclerView) rootView.findViewById(R.id.fragment_pick_bucket_recyclerview);

        // Read from the arguments, falling back to CustomMainTheme.
        themeId = getArguments().getInt("extra_activity_theme", R.style.CustomMainTheme);
        setTitle();

        if (getArguments() != null && getArguments().getSerializable("params_show_type") != null) {
            fragmentShowType = (MediaBean.ShowType) getArguments().getSerializable("params_show_type");
        }
        // Two columns.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mActivity, 2);
        recyclerview.setLayoutManager(gridLayoutManager);
        // The adapter starts with the empty list; its data arrives from updateView in onResume.
        pickBucketAdapter = new PickBucketAdapter(this, mediaBucketList);

        //添加边距
        recyclerview.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Only a 2 dp top gap per item; the dp value is converted to pixels on every call.
                int pixels = RI.dpToPx(mActivity, 2.0F);
                outRect.top = pixels;
            }
        });

        pickBucketAdapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter position indexes mediaBucketList, which matches the adapter's data
                // because updateView passes it that same list.
                int pos = recyclerview.getChildAdapterPosition(v);
                Intent intent = new Intent(mActivity, AgentActivity.class);
                intent.putExtra("extra_fragment", 5);
                intent.putExtra("extra_activity_theme", themeId);
                intent.putExtra("params_media_bucket_path", mediaBucketList.get(pos).path);
                intent.putExtra("params_media_bucket_name", mediaBucketList.get(pos).bucketDisplayName);
                intent.putExtra("params_show_type", fragmentShowType);
                startActivity(intent);
            }
        });
        recyclerview.setItemAnimator(new DefaultItemAnimator());
        recyclerview.setAdapter(pickBucketAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        mDoMoActivity.hideShadow();

        // Reloading here means folders changed on another screen show up on return.
        updateView();
    }

    @Override
    public void ui(int what, Message msg) {

    }
}
