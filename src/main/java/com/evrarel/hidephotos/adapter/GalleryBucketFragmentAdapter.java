/*
 * Shows the media of one bucket as a grid of square tiles and tracks which items are selected,
 * keyed by media id rather than by position, so the selection survives moveSelectedToTop and
 * removeItem. A tap goes through selectItem, which records in selectMode whether that item was
 * being selected or deselected. Later drag steps feed updateSelectionRange, which grows or shrinks
 * the span [rangeStart, rangeEnd] in that same mode, and resetSelectionRange returns the span to
 * -1 so the next drag starts fresh. Each selection change redraws the grid, where
 * bindItemViewHolder paints the mask and check overlays and loads the tile image through Glide.
 */
package com.evrarel.hidephotos.adapter;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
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
import com.evrarel.hidephotos.bean.MediaBucketBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class GalleryBucketFragmentAdapter extends RecyclerView.Adapter{
    class ViewHolder extends RecyclerView.ViewHolder {

        public View mask;
        public View selectView;
        public ImageView imageView;
        public ImageView videoIcon;
        public ImageView driveStateIcon;
        public View driveStateMask;

        public ViewHolder(View itemView) {
            super(itemView);
            mask = itemView.findViewById(R.id.fragment_pick_item_media_mask);
            selectView = itemView.findViewById(R.id.fragment_pick_item_media_select);
            imageView = (ImageView) itemView.findViewById(R.id.fragment_pick_item_media_image);
            videoIcon = (ImageView) itemView.findViewById(R.id.fragment_pick_item_media_video);
            driveStateIcon = (ImageView) itemView.findViewById(R.id.fragment_pick_item_media_drive_state);
            driveStateMask = itemView.findViewById(R.id.fragment_pick_item_media_drive_state_mask);
        }
    }

    private DoMoFragment fragment;
    /**
     * 1 means the current gesture deselects, and any other value selects; selectItem sets it from
     * the touched item's state before the toggle.
     */
    private int selectMode;
    /**
     * Lower bound of the span applied by the last updateSelectionRange call, or -1 when no span is
     * active; rangeEnd is its upper bound.
     */
    private int rangeStart;
    private int rangeEnd;
    private MediaBucketBean bucket;
    /**
     * Selected beans keyed by their id, so its size is the selected count and a lookup by id
     * answers membership.
     */
    private HashMap<Integer, MediaBean> selectedMedia = new HashMap<>();
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    
    private boolean multiSelect = false;

    private DisplayMetrics displayMetrics;

    public GalleryBucketFragmentAdapter(DoMoFragment fragment, MediaBucketBean bucket) {
        this.fragment = fragment;
        this.bucket = bucket;
        // Cached once and used to size every tile created later.
        displayMetrics = fragment.mActivity.getResources().getDisplayMetrics();
        // Starts with no active span, so the first drag step is treated as the first selection.
        resetSelectionRange();
    }

    /**
     * Select every photo from [start, end]
     * @param start index
     * @param end index
     */
    private void selectRange(int start, int end) {
        // Both ends are inclusive, and each position must be a valid index into media_list, or get
        // throws.
        for (int position = start; position <= end; ++position) {
            // Get the corresponding photo and add to selected collection
            MediaBean curPhoto = bucket.media_list.get(position);
            // Items that are already selected keep their existing map entry.
            if (selectedMedia.get(curPhoto.id) == null) {
                selectedMedia.put(curPhoto.id, curPhoto);
            }
        }
        // Repaint adapter
        notifyDataSetChanged();
    }

    /**
     * Deselect every photo from [start, end]
     */
    private void deselectRange(int start, int end) {
        // Both ends are inclusive; items that are not selected are skipped.
        for (int position = start; position <= end; ++position) {
            // Get the corresponding photo and remove from selected collection
            MediaBean curPhoto = bucket.media_list.get(position);
            if (selectedMedia.get(curPhoto.id) != null) {
                selectedMedia.remove(curPhoto.id);
            }
        }
        // Repaint adapter
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedMedia.size();
    }

    public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.fragment_pick_item_media, parent, false);

        // Listeners are read when the holder is created, so setClickListener and
        // setLongClickListener must be called before the first holders exist.
        itemView.setOnLongClickListener(longClickListener);
        itemView.setOnClickListener(clickListener);

        // Inflating against parent is what gives the view layout params here; the cast assumes the
        // RecyclerView uses a GridLayoutManager.
        GridLayoutManager.LayoutParams viewParams = (GridLayoutManager.LayoutParams) itemView.getLayoutParams();
        // Four tiles per row: each tile is a quarter of the screen width minus 2 dp in pixels. For
        // example, at 1080 px wide with 2 dp equal to 6 px, the tile is 270 - 6 = 264 px, and the
        // height matches, so the tile is square.
        viewParams.width = displayMetrics.widthPixels / 4 - RI.dpToPx(fragment.mActivity, 2.0F);
        viewParams.height = displayMetrics.widthPixels / 4 - RI.dpToPx(fragment.mActivity, 2.0F);
        itemView.setLayoutParams(viewParams);

        return new ViewHolder(itemView);
    }

    /**
     * Handle dragging events to automatically add to selection range
     */
    public void updateSelectionRange(int from, int to) {
        int iFrom = from;
        int iTo = to;

        // -1 means one of the positions is not on an item, so nothing changes.
        if (from == -1 || to == -1) {
            return;
        }

        // Normalised so that from <= to, while iFrom and iTo keep the drag direction.
        from = Math.min(iFrom, iTo);
        to = Math.max(iFrom, iTo);

        // No previous span to compare against, so the new span is applied directly.
        if (rangeStart == -1 || rangeEnd == -1) {
            // This is the first selection that requires the range to be set
            if (selectMode == 1) {
                // Deselect
                if (to - from == 1) {
                    // For adjacent positions only the item at iTo changes: a drag from 5 to 6
                    // touches 6, and a drag from 6 to 5 touches 5. Wider spans change both ends
                    // and everything between them.
                    if (iFrom < iTo) {
                        deselectRange(to, to);
                    } else {
                        deselectRange(from, from);
                    }
                } else {
                    deselectRange(from, to);
                }
            } else {
                // Select
                if (to - from == 1) {
                    if (iFrom < iTo) {
                        selectRange(to, to);
                    } else {
                        selectRange(from, from);
                    }
                } else {
                    selectRange(from, to);
                }
            }
        } else if (selectMode == 1) {
            // Deselect
            if (from > rangeStart) {
                selectRange(rangeStart, from - 1);
            } else if (from < rangeStart) {
                deselectRange(from, rangeStart - 1);
            }

            if (to > rangeEnd) {
                deselectRange(rangeEnd + 1, to);
            } else if (to < rangeEnd) {
                selectRange(to + 1, rangeEnd);
            }
        } else {
            // Select
            if (from > rangeStart) {
                deselectRange(rangeStart, from - 1);
            } else if (from < rangeStart) {
                selectRange(from, rangeStart - 1);
            }

            if (to > rangeEnd) {
                selectRange(rangeEnd + 1, to);
            } else if (to < rangeEnd) {
                deselectRange(to + 1, rangeEnd);
            }
        }

        // Stored so that the next call compares against this span.
        rangeStart = from;
        rangeEnd = to;
    }

    /**
     * Selecting looks the bean up by id in the current list, so an id that is not in the list adds
     * nothing. Deselecting removes by id directly.
     */
    public void setItemSelected(int localMediaId, boolean selected) {
        if (selected) {
            for (MediaBean m : bucket.media_list) {
                if (m.id == localMediaId) {
                    selectedMedia.put(m.id, m);
                    break;
                }
            }
        } else {
            selectedMedia.remove(localMediaId);
        }
        notifyDataSetChanged();
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void bindItemViewHolder(ViewHolder holder, final int position) {
        // An empty or missing bucket leaves the holder as it was last bound.
        if (bucket == null || bucket.media_list == null || bucket.media_list.size() <= 0) {
            return;
        }
        final MediaBean curMediaBean = bucket.media_list.get(position);

        if (curMediaBean.mediaBeanType == MediaBean.MediaBeanType.video) {
            holder.videoIcon.setVisibility(View.VISIBLE);
        } else {
            holder.videoIcon.setVisibility(View.GONE);
        }

        // The backup overlay appears only when the backup preference is on and the item is hidden.
        // The state icon shows while MediaBean.isResourceIdValid rejects the item's
        // dataResourceId.
        if (RI.getBooleanPreference(fragment.mActivity, "pref_internet_backup", false) && curMediaBean.showType == MediaBean.ShowType.hide) {
            holder.driveStateMask.setVisibility(View.VISIBLE);

            if (MediaBean.isResourceIdValid(curMediaBean.dataResourceId)) {
                holder.driveStateIcon.setVisibility(View.GONE);
            } else {
                holder.driveStateIcon.setVisibility(View.VISIBLE);
            }
        } else {
            holder.driveStateIcon.setVisibility(View.GONE);
            holder.driveStateMask.setVisibility(View.GONE);
        }

        File displayData = null;
        // Hidden items are read from an internal path built from fileEncrypt, and visible items
        // from their data path.
        if (curMediaBean.showType == MediaBean.ShowType.hide) {
            String filePath = RI.getInternalFilePath(fragment.mActivity, curMediaBean.fileEncrypt);
            displayData = new File(filePath);
        } else if (curMediaBean.showType == MediaBean.ShowType.visible) {
            displayData = new File(curMediaBean.data);
        }

        // The Glide cache key includes the file length, so a file whose size changes gets reloaded
        // instead of showing the cached image.
        Glide.with(fragment).load(displayData).centerCrop().signature(new StringSignature(displayData.length() + "")).into(holder.imageView);

        boolean selected = (selectedMedia.get(curMediaBean.id) != null);

        if (selected) {
            holder.mask.setVisibility(View.VISIBLE);
            holder.selectView.setVisibility(View.VISIBLE);
        } else {
            holder.mask.setVisibility(View.GONE);
            holder.selectView.setVisibility(View.GONE);
        }
    }

    /**
     * A null argument keeps the current bucket but still redraws; a new bucket also drops the old
     * selection.
     */
    public void setBucket(MediaBucketBean bucket) {
        if (bucket != null) {
            this.bucket = bucket;
            selectedMedia.clear();
        }
        notifyDataSetChanged();
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /**
     * A bad position or a missing bucket is caught, and the method returns false.
     */
    public boolean isSelected(int position) {
        boolean selected = false;
        try {
            MediaBean curMediaBean = bucket.media_list.get(position);
            selected = (selectedMedia.get(curMediaBean.id) != null);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        return selected;
    }

    /**
     * Walks media_list rather than the map, so the result is in display order, and ids that are no
     * longer in the list are left out.
     */
    public ArrayList<MediaBean> getSelectedMedia() {
        ArrayList<MediaBean> selectedMediaList = new ArrayList<>();
        for (MediaBean m : bucket.media_list) {
            if (selectedMedia.get(m.id) != null) {
                selectedMediaList.add(m);
            }
        }

        return selectedMediaList;
    }

    /**
     * Removes only the first item with this id; index tracks its position for the removal
     * animation. An unknown id changes nothing.
     */
    public void removeItem(int mediaId) {
        // Remove the item from the dataset
        int index = 0;
        Iterator<MediaBean> iterator = bucket.media_list.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().id == mediaId) {
                iterator.remove();
                if (selectedMedia.get(mediaId) != null) {
                    selectedMedia.remove(mediaId);
                }
                notifyItemRemoved(index);
                break;
            }
            ++index;
        }
    }

    public void toggleSelection(int position, boolean newSelectMode) {        
        if (bucket == null || bucket.media_list == null) {
            return;
        }

        // Positions outside the list are ignored; otherwise the item's membership is flipped.
        if (position > -1 && position < bucket.media_list.size()) {
            MediaBean curPhoto = bucket.media_list.get(position);
            if (selectedMedia.get(curPhoto.id) != null) {
                selectedMedia.remove(curPhoto.id);
            } else {
                selectedMedia.put(curPhoto.id, curPhoto);
            }
            notifyDataSetChanged();
        }
    }

    public void resetSelectionRange() {
        rangeStart = -1;
        rangeEnd = -1;
    }

    /**
     * Records the mode from the item's state before flipping it: an unselected item sets mode 0
     * (select), and a selected item sets mode 1 (deselect). The drag that follows then applies the
     * same action. Unlike toggleSelection, get here throws on an invalid position.
     */
    public void selectItem(int position) {
        MediaBean curPhoto = bucket.media_list.get(position);
        if (selectedMedia.get(curPhoto.id) == null) {
            selectMode = 0;
            toggleSelection(position, true);
        } else {
            selectMode = 1;
            toggleSelection(position, false);
        }
    }

    public void toggleSelectAll() {
        if (bucket == null || bucket.media_list == null || bucket.media_list.size() < 1) {
            selectedMedia.clear();
        } else {
            // Selection is treated as complete when the map size equals the list size; in that
            // case it clears, otherwise it adds every item.
            if (selectedMedia.size() == bucket.media_list.size()) {
                selectedMedia.clear();
            } else {
                for (MediaBean f : bucket.media_list) {
                    selectedMedia.put(f.id, f);
                }
            }
            notifyDataSetChanged();
        }
    }

    public boolean getMultiSelect() {
        return multiSelect;
    }

    public void clearSelection() {
        selectedMedia.clear();
        notifyDataSetChanged();
    }

    public void moveSelectedToTop() {
        if (selectedMedia != null) {
            int target = 0;
            int source = 0;
            // Bubbles each selected item up to the next free slot at the top by adjacent swaps,
            // which keeps the relative order of both the selected and unselected items. For
            // example, in [A,B,C,D] with C selected, source 2 and target 0 give [C,A,B,D] and
            // notifyItemMoved(2,0). Swap only replaces elements, so the for-each loop does not
            // throw. Items after source have not moved, so each one is still visited once.
            for (MediaBean m : bucket.media_list) {
                if (selectedMedia.get(m.id) != null) {
                    if (source != target) {
                        for (int i = source; i > target; --i) {
                            Collections.swap(bucket.media_list, i - 1, i);
                        }
                        notifyItemMoved(source, target);
                    }
                    ++target;
                }
                ++source;
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null bucket or list reports 0 items through the catch.
        try {
            return bucket.media_list.size();
        } catch (Exception e) {
            return 0;
        }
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
