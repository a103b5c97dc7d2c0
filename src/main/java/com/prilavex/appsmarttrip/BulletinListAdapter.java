/*
 * Turns BulletinModel items into list rows in one of two layouts, chosen by the public type field.
 * Types 0 and 5 get a title, a detail line and the first image with a positive id, while other
 * types get a title and up to four images. Every bind starts a new DownloadImageTask for each
 * image it shows.
 */
package com.prilavex.appsmarttrip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.BulletinModel;
import com.prilavex.applogic.RichTextModel;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.DownloadImageTask;

import java.util.ArrayList;

public class BulletinListAdapter extends BaseAdapter{
	/**
	 * Must be set before the first getView; a recycled row keeps the layout it was inflated with,
	 * whatever type is later.
	 */
	public int type;
	
	private LayoutInflater inflater;
	public ArrayList<BulletinModel> dataSource = new ArrayList<BulletinModel>();
	
	
	public BulletinListAdapter(Context context, ArrayList<BulletinModel> dataSource) {
		inflater = LayoutInflater.from(context);
		// Replaces the empty default list with the caller's list, so the caller's later changes
		// show after notifyDataSetChanged.
		this.dataSource = dataSource;
	}

	@Override
	public int getCount() {
		return dataSource.size();
	}

	@Override
	public Object getItem(int position) {
		return dataSource.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			if(type==0 || type==5){
				convertView = inflater.inflate(R.layout.public_bulletin_list_item2, null);
			}
			else{
				convertView = inflater.inflate(R.layout.public_bulletin_list_item1, null);
			}
		}
		
		BulletinModel item = dataSource.get(position);
		ArrayList<RichTextModel> images = item.Summary;
		if(type==0 || type==5){
			TextView tv1 = (TextView) convertView.findViewById(R.id.title);
			tv1.setText(item.Title);
			
			TextView tv2 = (TextView) convertView.findViewById(R.id.text);
			String text = "";
			if(type==0){
				// Type 0 shows the recommend count with an icon; type 5 instead shows ExpireDate
				// as year.month.day with no icon set.
				text = item.RecommendCount + ""; //推荐数
				AppStripHelper.setDrawable(tv2, R.drawable.recommend_ic, 0);
			}
			else{
				text = AppStripHelper.doubleTimeToString(item.ExpireDate,"yyyy.MM.dd"); //截止日期
			}
			tv2.setText(text);
			
			//取第一张有效图片
			String imageUrl = "";
			// Takes the first image whose id is above 0; entries with an id of 0 or less are
			// skipped, and an empty list leaves the URL empty.
			for (int i = 0;i<images.size(); i++) {
				long image_id = images.get(i).getImage_id();
				if(image_id >0){
					imageUrl = images.get(i).getImage_url();
					break;
				}
			}
			
			ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
			if(!AppStripHelper.isNullOrEmpty(imageUrl)){
				DownloadImageTask downloadImageTask = new DownloadImageTask(imageView);
				downloadImageTask.execute(imageUrl);
			}
			else{
				// Clearing is needed because a recycled row would otherwise keep the previous
				// item's picture.
				imageView.setImageDrawable(null);
			}
		}
		else{
			//标题
			TextView tv = (TextView) convertView.findViewById(R.id.bulletin_title);
			tv.setText(item.Title);
			
			ImageView imageView1 = (ImageView) convertView.findViewById(R.id.image1);
			ImageView imageView2 = (ImageView) convertView.findViewById(R.id.image2);
			ImageView imageView3 = (ImageView) convertView.findViewById(R.id.image3);
			ImageView imageView4 = (ImageView) convertView.findViewById(R.id.image4);
			ImageView[] imageViews = {imageView1, imageView2, imageView3, imageView4};
			
			//最多显示4张图片
			int len = (images.size()<=4)?images.size():4;
			for (int i = 0;i<len; i++) {
				ImageView imageView = imageViews[i];
				// Made visible again because a recycled row may have had this view hidden.
				imageView.setVisibility(View.VISIBLE);
				
				String imageUrl = images.get(i).getImage_url();
				
				DownloadImageTask downloadImageTask = new DownloadImageTask(imageView);
				downloadImageTask.execute(imageUrl);
			}
			for (int i = len;i<4; i++) {
				// INVISIBLE rather than GONE keeps each empty slot's space in the row.
				imageViews[i].setVisibility(View.INVISIBLE);
			}
			
		}
		return convertView;
	}
	
}
