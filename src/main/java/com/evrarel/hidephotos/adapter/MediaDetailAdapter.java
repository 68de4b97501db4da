/*
 * Pages through a list of media at full screen size. Each position gets a fresh page view holding
 * a PhotoView, which is switched to image or video mode and fed by Glide with fit-center scaling.
 * Removing an item forces every page to be rebuilt, so the pages stay in line with the list.
 */
package com.evrarel.hidephotos.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.evrarel.frame.DoMoFragment;
import com.evrarel.hidephotos.R;
import com.evrarel.hidephotos.basic.RI;
import com.evrarel.hidephotos.bean.MediaBean;
import com.evrarel.hidephotos.custom.photo.PhotoView;

import java.io.File;
import java.util.ArrayList;

public class MediaDetailAdapter extends PagerAdapter {
    private DoMoFragment fragment;
    private ArrayList<com.evrarel.hidephotos.bean.MediaBean> photos = new ArrayList<>();

    public MediaDetailAdapter(DoMoFragment fragment, ArrayList<MediaBean> photos) {
        this.fragment = fragment;
        this.photos = photos;
    }

    /**
     * The position must be inside the list.
     */
    public void removeItem(int position) {
        photos.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes ViewPager destroy and recreate every page on notifyDataSetChanged,
        // so after removeItem no page keeps showing an item from a shifted position.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(fragment.mActivity);
        View pageView = inflater.inflate(R.layout.fragment_media_detail_item, null);
        // The page's list position is kept as its tag.
        pageView.setTag(position);

        PhotoView photoView = (PhotoView) pageView.findViewById(R.id.fragment_media_detail_item_photo_view);
        MediaBean curPhoto = photos.get(position);
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        if (curPhoto.mediaBeanType == MediaBean.MediaBeanType.image) {
            photoView.setImageMode();
        } else {
            photoView.setVideoMode();
        }

        File displayData = null;
        if(curPhoto.showType == MediaBean.ShowType.hide){
            String filePath = RI.getInternalFilePath(fragment.mActivity, curPhoto.fileEncrypt);
            displayData = new File(filePath);
        } else if(curPhoto.showType == MediaBean.ShowType.visible) {
            displayData = new File(curPhoto.data);
        }

        // The file length goes into the Glide cache key, so a changed file is not served from the
        // cache.
        Glide.with(fragment).load(displayData).fitCenter().signature(new StringSignature(displayData.length() + "")).into(photoView);

        container.addView(pageView);

        return pageView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object is the page view returned by instantiateItem.
        return view.equals(object);
    }
}
