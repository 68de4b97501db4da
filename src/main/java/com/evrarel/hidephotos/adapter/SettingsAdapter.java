/*
 * Shows a fixed list of six settings rows, and each row's icon and text come from its position
 * alone. Every row shares one click listener, which is attached when the row is inflated.
 */
package com.evrarel.hidephotos.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrarel.hidephotos.R;

public class SettingsAdapter extends RecyclerView.Adapter{
	private View.OnClickListener clickListener;

	/**
	 * The listener is read at inflation, so setClickListener has to come before the list creates
	 * its rows.
	 */
	public ViewHolder inflateViewHolder(ViewGroup parent, int viewType){
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_setting_item, parent, false);
		view.setOnClickListener(clickListener);
		return new ViewHolder(view);
	}
	public void setClickListener(View.OnClickListener listener){
		clickListener = listener;
	}
	public void bindViewHolder(ViewHolder holder, int position){
		// Cases 0 to 5 cover every position getItemCount allows. Any other position would leave
		// the recycled row showing its old content.
		switch(position){
			case 0:
				holder.icon.setImageResource(R.drawable.icon_rate);
				holder.text.setText(R.string.setting_rate);
				break;
			case 1:
				holder.icon.setImageResource(R.drawable.icon_contact_us);
				holder.text.setText(R.string.setting_contact_us);
				break;
			case 2:
				holder.icon.setImageResource(R.drawable.icon_share);
				holder.text.setText(R.string.setting_share);
				break;
			case 3:
				holder.icon.setImageResource(R.drawable.icon_facebook);
				holder.text.setText(R.string.setting_facebook);
				break;
			case 4:
				holder.icon.setImageResource(R.drawable.icon_about);
				holder.text.setText(R.string.setting_about);
				break;
			case 5:
				holder.icon.setImageResource(R.drawable.icon_help);
				holder.text.setText(R.string.setting_help);
				break;
		}
	}
	@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindViewHolder((ViewHolder)holder,position);
	}
	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateViewHolder(parent,viewType);
	}
	@Override public int getItemCount(){
		// Has to match the number of cases in bindViewHolder.
		return 6;
	}
	class ViewHolder extends RecyclerView.ViewHolder{
		public ImageView icon;
		public TextView text;
		public ViewHolder(View view) {
			super(view);
			this.icon = (ImageView)view.findViewById(R.id.setting_item_icon);
			this.text = (TextView)view.findViewById(R.id.setting_item_text);
		}
	}
}
