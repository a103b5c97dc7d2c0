/*
 * Feeds a grid with one cell per MerchantModel in the public datasource list, showing the
 * merchant's name and an icon that DownloadImageTask fetches in the background from the icon URL.
 * Callers fill datasource directly, and the count follows its size. Item and id lookups return
 * fixed values, while each cell carries its position as a tag.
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
import com.prilavex.applogic.MerchantModel;
import com.prilavex.uihelper.DownloadImageTask;

import java.util.ArrayList;

public class HomeProductAdapter extends BaseAdapter {
	/**
	 * Public and mutable: callers add merchants here and must then notify the grid so that
	 * getCount sees the new size.
	 */
	public ArrayList<MerchantModel> datasource= new ArrayList<MerchantModel>();
	private LayoutInflater inflater;
	
	public HomeProductAdapter(Context context){
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return datasource.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused as it is. Only a missing one is inflated, and it gets no
		// parent.
		if(convertView==null)
            convertView=inflater.inflate(R.layout.home_product_gridview_item,null);
		MerchantModel merchantModel=datasource.get(position);
		ImageView image=(ImageView)convertView.findViewById(R.id.grid_item_icon);
		// A new download starts on every bind, including binds of a recycled cell.
		new DownloadImageTask(image).execute(merchantModel.Icon.ImageUrl);
		TextView productName=(TextView)convertView.findViewById(R.id.grid_item_title);
		productName.setText(merchantModel.MerchantName);		
		// Storing the position as the tag lets click handling map a cell back to its index in
		// datasource.
		convertView.setTag(position);
		return convertView;
	}

}
