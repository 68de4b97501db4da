/*
 * Shows buckets as picker tiles, each with a cover image and a name taken from the bucket's first
 * item. The image is sized relative to the screen width when the holder is created, and a click
 * listener set beforehand is attached to every tile. The constructor turns a null list into an
 * empty one, and setBuckets ignores null, so buckets is never null. Hidden covers are loaded from
 * an internal path built from fileEncrypt, and visible covers from their data path.
 */
package com.evrarel.hidephotos.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.evrarel.frame.DoMoFragment;
import com.evrarel.hidephotos.R;
import com.evrarel.hidephotos.basic.RI;
import com.evrarel.hidephotos.bean.MediaBean;
import com.evrarel.hidephotos.bean.MediaBucketBean;

import java.io.File;
import java.util.ArrayList;

public class PickBucketAdapter extends RecyclerView.Adapter {

    class ViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public TextView bucketName;
        public ImageView bucketImage;
        public ImageView videoIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            bucketName = (TextView) itemView.findViewById(R.id.fragment_pick_item_bucket_text);
            bucketImage = (ImageView) itemView.findViewById(R.id.fragment_pick_item_bucket_image);
            videoIcon = (ImageView) itemView.findViewById(R.id.fragment_pick_item_bucket_image_video);
        }
    }

    private DoMoFragment fragment;
    private ArrayList<MediaBucketBean> buckets = new ArrayList<>();
    private View.OnClickListener clickListener;
    private DisplayMetrics displayMetrics;

    public PickBucketAdapter(DoMoFragment fragment, ArrayList<MediaBucketBean> buckets) {
        this.fragment = fragment;
        this.buckets = buckets;
        if (this.buckets == null) {
            this.buckets = new ArrayList<>();
        }
        displayMetrics = fragment.mActivity.getResources().getDisplayMetrics();
    }

    public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.fragment_pick_item_bucket, parent, false);
        ViewHolder viewHolder = new ViewHolder(itemView);

        // The cast requires that the image's parent in the item layout is a FrameLayout.
        FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) viewHolder.bucketImage.getLayoutParams();
        // The image is square, with each side equal to the screen width divided by 2.3 and
        // truncated. For example, 1080 / 2.3 = 469.56, so the side is 469 px.
        imageParams.width = (int)(displayMetrics.widthPixels / 2.3f);
        imageParams.height = (int)(displayMetrics.widthPixels / 2.3f);
        viewHolder.bucketImage.setLayoutParams(imageParams);

        itemView.setOnClickListener(clickListener);

        return viewHolder;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void bindItemViewHolder(ViewHolder holder, int position) {
    	// An empty list, or a bucket with no items, returns early, and a recycled holder then
    	// keeps its earlier content.
    	if (buckets == null || buckets.size() <= 0) {
        	return;
        }
    	
    	MediaBucketBean curBucket = buckets.get(position);
    	if (curBucket.media_list == null || curBucket.media_list.size() <= 0) {
    		return;
    	}
    	
    	MediaBean cover = curBucket.media_list.get(0);
    	// The name comes from the cover bean's bucketDisplayName, not from the bucket bean.
    	holder.bucketName.setText(cover.bucketDisplayName);

        File bucketImageData = null;
        if(cover.showType == MediaBean.ShowType.hide){
            String filePath = RI.getInternalFilePath(fragment.mActivity, cover.fileEncrypt);
            bucketImageData = new File(filePath);
        } else if(cover.showType == MediaBean.ShowType.visible){
            bucketImageData = new File(cover.data);
        }

        // The Glide cache key includes the file length, so a cover whose size changes gets
        // reloaded.
        Glide.with(fragment).load(bucketImageData).centerCrop().signature(new StringSignature(bucketImageData.length() + "")).into(holder.bucketImage);

        if (cover.mediaBeanType == MediaBean.MediaBeanType.video) {
            holder.videoIcon.setVisibility(View.VISIBLE);
        } else {
            holder.videoIcon.setVisibility(View.GONE);
        }
    }

    /**
     * A null list keeps the current one but still redraws.
     */
    public void setBuckets(ArrayList<MediaBucketBean> buckets) {
        if (buckets != null) {
            this.buckets = buckets;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return buckets.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }
}
