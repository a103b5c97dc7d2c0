/*
 * Feeds a list view with reservation rows. The count and the items come straight from the
 * dataSources list. getView fills one row per position from its ReservationModel, reusing
 * convertView when the list offers one, and starts an image download for the target's picture on
 * every bind.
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
import com.prilavex.applogic.ReservationModel;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.DownloadImageTask;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ReservationListAdapter extends BaseAdapter{
	/**
	 * Held by reference, not copied, so later changes the caller makes to this list show through
	 * getCount and getView.
	 */
	public ArrayList<ReservationModel> dataSources;
	private Context context ;
	public ReservationListAdapter(Context context,ArrayList<ReservationModel> list){
		this.dataSources = list;
		this.context = context;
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
		// The position doubles as the id, so an item's id changes if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		if(convertView== null){
			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflated without a parent; a recycled convertView skips this and has every field
			// overwritten below.
			view = inflater.inflate(R.layout.public_reservation_custom, null);
		}else{
			view = convertView;
		}
		
		DecimalFormat format = new DecimalFormat("###.00");
		ReservationModel model = this.dataSources.get(position);
		
		ImageView icon = (ImageView)view.findViewById(R.id.icon);
		DownloadImageTask task = new DownloadImageTask(icon);
		// A new download task starts on each bind, recycled rows included.
		task.execute(model.TargetImage.ImageUrl);
		((TextView)view.findViewById(R.id.name)).setText(model.TargetName);
		((TextView)view.findViewById(R.id.quantity)).setText(""+model.Quantity);
		((TextView)view.findViewById(R.id.cost)).setText("预计消费："+format.format(model.Quantity*model.TargetPrice));
		((TextView)view.findViewById(R.id.createdDate)).setText(AppStripHelper.doubleTimeToString(model.CreateDate,"yyyy.MM.dd HH:mm"));
		
		TextView status = (TextView)view.findViewById(R.id.status);
		// Statuses 1 and 2 have their own label; any other value shows the layout's "待受理", also
		// in a recycled row.
		if(model.Status==1){
			status.setText("已受理");
		}else if (model.Status==2){
			status.setText("已消费");
		}else{
			status.setText("待受理");
		}
		return view;
	}

}
