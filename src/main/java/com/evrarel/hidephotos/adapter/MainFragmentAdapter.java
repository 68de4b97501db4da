/*
 * Lists the buckets as rows that show the bucket name, its item count and a cover image taken from
 * the bucket's first item. The cover is loaded through Glide from an internal path built from
 * fileEncrypt for hidden items, or from the data path for visible ones. Every row shares one click
 * listener, which must be set before rows are created, and setBuckets replaces the list and
 * redraws it.
 */
package com.evrarel.hidephotos.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class MainFragmentAdapter extends RecyclerView.Adapter{
    class ViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public TextView bucketName;
        public TextView bucketCount;
        public ImageView bucketImage;
        public ImageView videoIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            bucketName = (TextView) itemView.findViewById(R.id.fragment_main_item_bucket_name);
            bucketCount = (TextView) itemView.findViewById(R.id.fragment_main_item_bucket_count);
            bucketImage = (ImageView) itemView.findViewById(R.id.fragment_main_item_bucket_image);
            videoIcon = (ImageView) itemView.findViewById(R.id.fragment_main_item_bucket_image_video);
        }
    }

    private DoMoFragment fragment;
    private ArrayList<MediaBucketBean> buckets = new ArrayList<>();

    private View.OnClickListener clickListener;

    public MainFragmentAdapter(DoMoFragment fragment, ArrayList<MediaBucketBean> buckets) {
        this.fragment = fragment;
        this.buckets = buckets;
    }

    public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // With no parent, the layout attributes on the item's root are dropped, and RecyclerView
        // supplies default params when it adds the view.
        View itemView = inflater.inflate(R.layout.fragment_main_item, null);
        itemView.setOnClickListener(clickListener);

        return new ViewHolder(itemView);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void bindItemViewHolder(final ViewHolder holder, int position) {
        MediaBucketBean curBucket = buckets.get(position);
        holder.bucketName.setText(curBucket.bucketDisplayName);
        // Appending "" passes a String, so setText shows the number itself rather than treating it
        // as a resource id.
        holder.bucketCount.setText(curBucket.media_list.size() + "");

        // The first row gets a 10 dp top margin, and a recycled holder bound to another row loses
        // it. This is posted so it runs after the view is attached and has RecyclerView.LayoutParams
        // to cast.
        if (position == 0) {
            holder.rootView.post(new Runnable() {
                @Override
                public void run() {
                    RecyclerView.LayoutParams rootParams = (RecyclerView.LayoutParams) holder.rootView.getLayoutParams();
                    rootParams.setMargins(0, RI.dpToPx(fragment.mActivity, 10.0F), 0, 0);

                    holder.rootView.setLayoutParams(rootParams);
                }
            });
        } else if (holder.rootView.getLayoutParams() instanceof RecyclerView.LayoutParams) {
            ((RecyclerView.LayoutParams) holder.rootView.getLayoutParams()).topMargin = 0;
        }

        // Each bucket must hold at least one item, since get(0) throws on an empty list.
        MediaBean cover = curBucket.media_list.get(0);
        File bucketImageData = null;
        if(cover.showType == MediaBean.ShowType.hide){
            String filePath = RI.getInternalFilePath(fragment.mActivity, cover.fileEncrypt);
            bucketImageData = new File(filePath);
        } else if(cover.showType == MediaBean.ShowType.visible){
            bucketImageData = new File(cover.data);
        }

        // The Glide cache key includes the file length, so a cover whose file size changes is
        // reloaded rather than served from the cache.
        Glide.with(fragment).load(bucketImageData).centerCrop().signature(new StringSignature(bucketImageData.length() + "")).into(holder.bucketImage);

        if (cover.mediaBeanType == MediaBean.MediaBeanType.video) {
            holder.videoIcon.setVisibility(View.VISIBLE);
        } else {
            holder.videoIcon.setVisibility(View.GONE);
        }
    }

    /**
     * A null list keeps the current one, but the view still redraws.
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
