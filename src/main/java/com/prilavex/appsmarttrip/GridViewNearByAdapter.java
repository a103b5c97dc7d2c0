/*
 * Adapts a shared list of merchants to a grid. getView inflates the cell layout only when no
 * recycled cell is passed in, then fills it for the merchant at that position. The icon is filled
 * by an asynchronous download keyed by the merchant's id, and the name is set directly. The list
 * is the public dataSource field, so changes made to it through that field or the caller's
 * reference show once the adapter is notified.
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

/**
 * The nearby merchants of the merchant detail page: one cell per merchant with its icon and name.
 */
public class GridViewNearByAdapter extends BaseAdapter {
	public ArrayList<MerchantModel> dataSource;
	private LayoutInflater inflater;

	public GridViewNearByAdapter(Context context, ArrayList<MerchantModel> dataSource) {
		this.inflater = LayoutInflater.from(context);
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
		// Positions double as ids, so an id does not follow its merchant when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent, so the grid applies its own layout parameters to the
			// cell.
			convertView = inflater.inflate(R.layout.public_nearby_merchant_list_item, null);
		}
		MerchantModel merchant = dataSource.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.imageItem);
		// The tag lets DownloadImageTask drop an image that arrives after the cell was reused.
		icon.setTag(merchant.MerchantID);
		// A new download starts on every bind, including when a cell is bound again to the same
		// merchant after scrolling.
		new DownloadImageTask(icon).execute(merchant.Icon.ImageUrl);
		TextView name = (TextView) convertView.findViewById(R.id.item_name);
		name.setText(merchant.MerchantName);
		return convertView;
	}
}
