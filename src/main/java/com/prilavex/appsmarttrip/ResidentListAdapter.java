/*
 * Binds each ResidentModel to a resident row: cover image, counts, one chip per tag, name, intro
 * and, when type is 1, a checkbox tied to the model's isChecked flag. The constructor keeps the
 * caller's list reference, so rows the owner adds or removes appear after notifyDataSetChanged.
 */
package com.prilavex.appsmarttrip;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.ResidentModel;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.DownloadImageTask;

import java.util.ArrayList;

public class ResidentListAdapter extends BaseAdapter {
	/**
	 * Public and shared with the caller; getCount and getView read it directly, so it must not be
	 * null.
	 */
	public ArrayList<ResidentModel> dataSources;
	private Context context;
	/**
	 * Selects the row variant: 1 shows the selection checkbox, and any other value, including the
	 * default 0, hides it.
	 */
	public int type;
	
	public ResidentListAdapter(Context context, ArrayList<ResidentModel> dataSources){
		this.dataSources = dataSources;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return this.dataSources.size();
	}

	@Override
	public Object getItem(int position) {
		return dataSources.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids do not stay with a row when rows are inserted or
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		// Rows are recycled, so the code below sets or clears each field of a reused view.
		if(convertview==null){
			convertview = LayoutInflater.from(context).inflate(R.layout.public_resident_item, null);
		}
		
		//数据源
		ResidentModel dataSource = this.dataSources.get(position);
		
		ImageView image = (ImageView)convertview.findViewById(R.id.cover);
		// Only a positive ImageID starts a download; otherwise the local placeholder image is set.
		if(dataSource.ImageDesc.ImageID>0){
			new DownloadImageTask(image).execute(dataSource.ImageDesc.ImageUrl);
		}else{
			image.setImageResource(R.drawable.resident_item_bg);
		}		
		TextView txt_favor_count = (TextView)convertview.findViewById(R.id.favor_count);
		txt_favor_count.setText("" + dataSource.FavoCount);
		TextView txt_like_count = (TextView)convertview.findViewById(R.id.like_count);
		txt_like_count.setText("" + dataSource.Review_Count);
		//标签
		LinearLayout tagLayout = (LinearLayout) convertview.findViewById(R.id.tags);
		// A recycled row still holds the previous item's chips, so they are removed before the new
		// ones are added.
		tagLayout.removeAllViews();
		
		// TagList is split into one string per chip; an empty result leaves the tag row empty.
		ArrayList<String> tags = AppStripHelper.strToArray(dataSource.TagList);
		for(int i = 0; i < tags.size(); i++){
			RelativeLayout _layout = new RelativeLayout(context);
			TextView _text = new TextView(context);
			_text.setText(tags.get(i));
			_text.setTextSize(10f);
			_text.setTextColor(Color.WHITE);
			_text.setBackgroundColor(context.getResources().getColor(R.color.main_color));
			_text.setPadding(5, 2, 5, 2);
			_layout.addView(_text);
			_layout.setPadding(5, 0, 5, 0);
			tagLayout.addView(_layout);
		}
		
		TextView txt_nick_name = (TextView)convertview.findViewById(R.id.nick_name);
		txt_nick_name.setText("" + dataSource.ServiceName);
		TextView txt_self_intro = (TextView)convertview.findViewById(R.id.self_intro);
		txt_self_intro.setText("自我介绍：" + dataSource.Intro);
		CheckBox cb = (CheckBox)convertview.findViewById(R.id.check);
		if(this.type==1){
			cb.setVisibility(View.VISIBLE);
			// 复用的视图可能带有上一项的监听器，先移除以免改动其他项的选中状态
			cb.setOnCheckedChangeListener(null);
			cb.setChecked(dataSource.isChecked);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Writes to the model at the position bound in this call, which stays correct
					// because the listener is replaced each time the view is rebound.
					ResidentListAdapter.this.dataSources.get(position).isChecked = isChecked;
				}
			});
		}else{
			cb.setVisibility(View.GONE);
		}
		return convertview;
	}
}
