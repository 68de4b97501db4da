/*
 * Shows a bucket's media items as a grid of square thumbnails and keeps the current selection as a
 * map from media id to item, so the selection does not depend on list positions. The selection
 * changes through single taps (selectItem and toggleSelection), drag ranges
 * (updateSelectionRange), select-all, and calls by id, and each change refreshes the grid.
 * deselectMode is set only by selectItem and read by updateSelectionRange, so a drag follows
 * whatever the last tap did. rangeStart and rangeEnd carry from one range call to the next until
 * resetRange clears them. Binding loads each thumbnail with Glide and overlays a mask and mark on
 * selected cells.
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

public class PickMediaAdapter extends RecyclerView.Adapter{
	private DoMoFragment fragment;
	private MediaBucketBean bucket;
	/**
	 * Membership is tested with get != null throughout, so a key with a null value would count as
	 * unselected.
	 */
	private HashMap<Integer, MediaBean> selectedMedia = new HashMap<>();
	private DisplayMetrics displayMetrics;
	/**
	 * rangeStart and rangeEnd hold the last inclusive range applied, always ordered start <= end;
	 * both -1 means no range has been applied yet.
	 */
	private int rangeStart;
	private int rangeEnd;

	/**
	 * A value of 1 makes range drags remove items from the selection, and any other value makes
	 * them add items.
	 */
	private int deselectMode;

	private View.OnLongClickListener longClickListener;
	private View.OnClickListener clickListener;

	public PickMediaAdapter(DoMoFragment fragment, MediaBucketBean bean){
		this.fragment = fragment;
		this.bucket = bean;
		this.displayMetrics = fragment.  mActivity.getResources().getDisplayMetrics();

		resetRange();
	}

	/**
	 * Adds each item in the inclusive index range, skipping ids already present; start > end adds
	 * nothing but still refreshes.
	 */
	private void selectRange(int start, int end){
		for (int i = start; i <= end; i++) {
			final MediaBean media = bucket.media_list.get(i);
			final Integer key = media.id;
			if (selectedMedia.get(key) == null) {
				selectedMedia.put(key, media);
			}
		}
		notifyDataSetChanged();
	}
	/**
	 * Mirror of selectRange that removes each item in the inclusive index range whose id is
	 * selected.
	 */
	private void deselectRange(int start, int end){
		for (int i = start; i <= end; i++) {
			final MediaBean media = bucket.media_list.get(i);

			if (selectedMedia.get(media.id) != null) {
				selectedMedia.remove(media.id);
			}
		}
		notifyDataSetChanged();
	}
	public int getSelectedCount(){
		return selectedMedia.size();
	}
	/**
	 * The listeners are attached when a row is inflated, so a listener set later reaches only rows
	 * created afterwards. The cast assumes the grid is laid out by a GridLayoutManager.
	 */
	public ViewHolder inflateViewHolder(ViewGroup parent, int viewType){
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_pick_item_media, parent, false);
		view.setOnLongClickListener(longClickListener);
		view.setOnClickListener(clickListener);
		GridLayoutManager.LayoutParams iParams = (GridLayoutManager.LayoutParams)view.getLayoutParams();
		// Square cell of a quarter of the screen width, minus 2 dp. For example, 1080 px wide
		// gives 270 less that amount.
		iParams.width = displayMetrics.widthPixels / 4 - RI.dpToPx(fragment.mActivity, 2.0f);
		iParams.height = displayMetrics.widthPixels / 4 - RI.dpToPx(fragment.mActivity, 2.0f);
		view.setLayoutParams(iParams);
		return new ViewHolder(view);
	}
	/**
	 * Applies only the difference between the stored range and the new one. Example in select
	 * mode: stored 3..6, then start 8, end 2 gives 2..8, so 2..2 is selected (start grew left) and
	 * 7..8 is selected (end grew right). Indexes that leave the range are set to the opposite of
	 * the mode, not back to their state before the drag.
	 */
	public void updateSelectionRange(int start, int end){
		// Either end at -1 ignores the call and keeps the stored range.
		if (start == -1 || end == -1) {
			return;
		}

		final int newStart = Math.min(start, end);
		final int newEnd = Math.max(start, end);

		if (rangeStart != -1 && rangeEnd != -1) {
			if (deselectMode == 1) {
				// Deselect
				if (newStart > rangeStart) {
					selectRange(rangeStart, newStart - 1);
				} else if (newStart < rangeStart) {
					deselectRange(newStart, rangeStart - 1);
				}

				if (newEnd > rangeEnd) {
					deselectRange(rangeEnd + 1, newEnd);
				} else if (newEnd < rangeEnd) {
					selectRange(newEnd + 1, rangeEnd);
				}
			} else {
				// Select
				if (newStart > rangeStart) {
					deselectRange(rangeStart, newStart - 1);
				} else if (newStart < rangeStart) {
					selectRange(newStart, rangeStart - 1);
				}

				if (newEnd > rangeEnd) {
					selectRange(rangeEnd + 1, newEnd);
				} else if (newEnd < rangeEnd) {
					deselectRange(newEnd + 1, rangeEnd);
				}
			}
		} else {
			// With no stored range, adjacent ends change only the item at end and leave the item
			// at start alone. For example, start 5 and end 4 touch only 4, while wider spans
			// change every item including start.
			if (deselectMode == 1) {
				if (newEnd - newStart == 1) {
					if (start < end) {
						deselectRange(newEnd, newEnd);
					} else {
						deselectRange(newStart, newStart);
					}
				} else {
					deselectRange(newStart, newEnd);
				}
			} else {
				if (newEnd - newStart == 1) {
					if (start < end) {
						selectRange(newEnd, newEnd);
					} else {
						selectRange(newStart, newStart);
					}
				} else {
					selectRange(newStart, newEnd);
				}
			}
		}

		// Stored in order, so the next call can compare edges directly.
		rangeStart = newStart;
		rangeEnd = newEnd;
	}
	/**
	 * Selecting looks the id up in the bucket, so an id not in the list selects nothing, while
	 * deselecting removes the id directly.
	 */
	public void setItemSelected(int id, boolean isSelected){
		if (isSelected) {
			for (MediaBean item : bucket.media_list) {
				if (item.id == id) {
					selectedMedia.put(item.id, item);
					break;
				}
			}
		} else {
			selectedMedia.remove(id);
		}
		notifyDataSetChanged();
	}
	public void setClickListener(View.OnClickListener listener){
		clickListener = listener;
	}
	public void setLongClickListener(View.OnLongClickListener listener){
		longClickListener = listener;
	}
	/**
	 * An empty or missing bucket leaves the recycled row as it was.
	 */
	public void bindViewHolder(ViewHolder holder, int position){
		if(bucket == null || bucket.media_list == null || bucket.media_list.size() <= 0)
			return;
		MediaBean media = bucket.media_list.get(position);
		if(media.mediaBeanType == MediaBean.MediaBeanType.video)
			holder.videoIcon.setVisibility(View.VISIBLE);
		else
			holder.videoIcon.setVisibility(View.GONE);
		File sourceFile = null;
		if (media.showType == MediaBean.ShowType.hide) {
			sourceFile = new File(RI.getInternalFilePath(fragment.  mActivity, media.fileEncrypt));
		} else if (media.showType == MediaBean.ShowType.visible) {
			sourceFile = new File(media.data);
		}
		// The signature is the file size, so a file rewritten with a different length gets a fresh
		// load instead of Glide's cached image.
		Glide.with(fragment)
				.load(sourceFile)
				.centerCrop()
				.signature(new StringSignature(sourceFile.length() + ""))
				.into(holder.image);
		boolean isChecked = selectedMedia.get(media.id) != null;
		if (isChecked) {
			holder.mask.setVisibility(View.VISIBLE);
			holder.selectMark.setVisibility(View.VISIBLE);
		} else {
			holder.mask.setVisibility(View.GONE);
			holder.selectMark.setVisibility(View.GONE);
		}
	}
	@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindViewHolder((ViewHolder)holder,position);
	}
	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateViewHolder(parent,viewType);
	}
	/**
	 * A null bucket or null list throws inside the try and is reported as 0 items.
	 */
	@Override public int getItemCount(){
		int count = 0;
		try{
			count = bucket.media_list.size();
		}catch(Exception e){}
		return count;
	}
	/**
	 * A null bean keeps the current bucket and selection but still refreshes; a new bucket starts
	 * with nothing selected.
	 */
	public void setBucket(MediaBucketBean bean){
		if(bean != null){
			bucket = bean;
			selectedMedia.clear();
		}
		notifyDataSetChanged();
	}
	/**
	 * An out-of-range position or null bucket logs the stack trace and returns false.
	 */
	public boolean isSelected(int pos){
		boolean rst = false;
		try{
			rst = selectedMedia.get(bucket.media_list.get(pos).id) != null;
		}catch(RuntimeException e) {
			e.printStackTrace();
		}
		return rst;
	}
	/**
	 * Builds the result in current list order, not map order; selected ids no longer in the list
	 * are left out.
	 */
	public ArrayList<MediaBean> getSelectedMedia(){
		ArrayList<MediaBean> sList = new ArrayList<MediaBean>();
		for (MediaBean item : bucket.media_list) {
			if (selectedMedia.get(item.id) != null) {
				sList.add(item);
			}
		}
		return sList;
	}
	/**
	 * pos counts the items passed before the match, so notifyItemRemoved gets the removed index;
	 * only the first item with that id is removed.
	 */
	public void removeMedia(int id){
		int pos = 0;
		Iterator<MediaBean> iterator = bucket.media_list.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().id == id) {
				iterator.remove();
				if (selectedMedia.get(id) != null) {
					selectedMedia.remove(id);
				}
				notifyItemRemoved(pos);
				break;
			}
			pos ++;
		}
	}
	/**
	 * Flips the item's state based on the map alone; a null bucket or an out-of-range position
	 * does nothing.
	 */
	public void toggleSelection(int pos, boolean isChecked){
		if (bucket != null && bucket.media_list != null
				&& pos > -1 && pos < bucket.media_list.size()) {
			MediaBean item = bucket.media_list.get(pos);

			if (selectedMedia.get(item.id) != null) {
				selectedMedia.remove(item.id);
			} else {
				selectedMedia.put(item.id, item);
			}

			notifyDataSetChanged();
		}
	}
	public void resetRange(){
		rangeStart = rangeEnd = -1;
	}
	/**
	 * Records whether the tap added or removed the item, so the range updates that follow do the
	 * same. pos is not range-checked here.
	 */
	public void selectItem(int pos){
		final MediaBean item = bucket.media_list.get(pos);
		if (selectedMedia.get(item.id) == null) {
			deselectMode = 0;
			toggleSelection(pos, true);
		} else {
			deselectMode = 1;
			toggleSelection(pos, false);
		}
	}

	/**
	 * Equal counts clear the selection, and otherwise every item is selected. For example, with 10
	 * items, 10 selected clears them all and 9 selects all. An empty bucket clears without a
	 * refresh.
	 */
	public void toggleSelectAll(){
		if (bucket != null && bucket.media_list != null && bucket.media_list.size() >= 1) {
			if (selectedMedia.size() == bucket.media_list.size()) {
				selectedMedia.clear();
			} else {
				for (MediaBean item : bucket.media_list) {
					selectedMedia.put(item.id, item);
				}
			}

			notifyDataSetChanged();
		} else {
			selectedMedia.clear();
		}
	}

	/**
	 * Bubbles each selected item left to index numSelected, one adjacent swap at a time, so both
	 * groups keep their order and each item is reported as one move. Example: A B C D with C
	 * selected swaps 1,2 then 0,1 to give C A B D, then notifyItemMoved(2, 0).
	 */
	public void moveSelectedToFront(){
		if (selectedMedia != null) {
			int pos = 0;
			int numSelected = 0;

			for (MediaBean item : bucket.media_list) {
				if (selectedMedia.get(item.id) != null) {
					if (pos != numSelected) {
						for (int index = pos; index > numSelected; index--) {
							Collections.swap(bucket.media_list, index - 1, index);
						}
						notifyItemMoved(pos, numSelected);
					}
					numSelected++;
				}
				pos++;
			}
		}
	}

	class ViewHolder extends RecyclerView.ViewHolder{
		public View mask;
		public View selectMark;
		public ImageView image;
		public ImageView videoIcon;
		public ImageView driveState;
		public View driveStateMask;
		public ViewHolder(View view) {
			super(view);
			this.mask = view.findViewById(R.id.fragment_pick_item_media_mask);
			this.selectMark = view.findViewById(R.id.fragment_pick_item_media_select);
			this.image = (ImageView)view.findViewById(R.id.fragment_pick_item_media_image);
			this.videoIcon = (ImageView)view.findViewById(R.id.fragment_pick_item_media_video);
			this.driveState = (ImageView)view.findViewById(R.id.fragment_pick_item_media_drive_state);
			this.driveStateMask = view.findViewById(R.id.fragment_pick_item_media_drive_state_mask);
			// Nothing in this adapter shows these drive-state views again after hiding them here.
			this.driveState.setVisibility(View.GONE);
			this.driveStateMask.setVisibility(View.GONE);
		}
	}
}
