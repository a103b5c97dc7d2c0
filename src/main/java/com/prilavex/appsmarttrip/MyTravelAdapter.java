/*
 * Binds a list of ReviewModel objects to rows showing a thumbnail, the remark and the review date.
 * The adapter reads dataSources on every call, so changes to that list appear after
 * notifyDataSetChanged. getView reuses convertView when one is given, picks the first rich-text
 * entry with a positive image id as the thumbnail, and starts a download for it.
 */
package com.prilavex.appsmarttrip;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.ReviewModel;
import com.prilavex.applogic.RichTextModel;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.DownloadImageTask;

import java.util.ArrayList;

public class MyTravelAdapter extends BaseAdapter {

	private Context context;
	/**
	 * The caller's list is stored as given and is exposed publicly, so callers change the rows by
	 * editing this list.
	 */
	public ArrayList<ReviewModel> dataSources;
	
	public MyTravelAdapter(Context context,ArrayList<ReviewModel> datasource) {
		this.context = context;
		this.dataSources = datasource;
	}
	@Override
	public int getCount() {
		return this.dataSources.size();
	}

	@Override
	public Object getItem(int position) {
		return this.dataSources.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position; no id is taken from the review.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater= LayoutInflater.from(this.context);
			convertView = inflater.inflate(R.layout.public_my_travel_item, null);
		}
		ReviewModel model = this.dataSources.get(position);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.myTravelImage);
		
		// use the first image found in the review's rich text as the thumbnail
		String url = "";
		Log.d("Http Respones", "size:" + model.RichText.size());
		for (int i =0; i < model.RichText.size(); i++) {
			RichTextModel text = model.RichText.get(i);
			// Entries with an image id of 0 or less are skipped. For rich text [text, image 5,
			// image 9], the url comes from image 5.
			if (text.getImage_id() > 0) {
				url = text.getImage_url();
				Log.d("Http Response", url);
				break;
			}
		}
		
		// The placeholder is set explicitly because a recycled row may still show the previous
		// item's image. The tag lets DownloadImageTask drop an image that arrives after the row
		// was rebound.
		imageView.setTag(url);
		// Both branches first show the default background, so a row with no image never keeps an
		// older thumbnail.
		if (AppStripHelper.isNullOrEmpty(url)) {
			imageView.setImageResource(R.drawable.resident_item_bg);
		} else {
			imageView.setImageResource(R.drawable.resident_item_bg);
			new DownloadImageTask(imageView).execute(url);
		}
		
		TextView remark = (TextView) convertView.findViewById(R.id.myTravelTitle);
		remark.setText(model.Remark);
		
		TextView date = (TextView) convertView.findViewById(R.id.myTravelDate);
		// ReviewDate is a double passed to AppStripHelper and shown in "yyyy-MM-dd" form.
		date.setText(AppStripHelper.doubleTimeToString(model.ReviewDate, "yyyy-MM-dd"));
		return convertView;
	}

}
