/*
 * Binds CouponModel rows to list items for CouponListActivity, reading straight from the public
 * datasource list, so the owner adds rows to that list and then calls notifyDataSetChanged. Each
 * bound row shows the coupon's icon, name and claim deadline.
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
import com.prilavex.applogic.CouponModel;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.DownloadImageTask;

import java.util.ArrayList;

public class CouponListAdapter extends BaseAdapter {
    public ArrayList<CouponModel> datasource;
    private LayoutInflater inflater;

    public CouponListAdapter(ArrayList<CouponModel> datasource, Context ctx) {

        this.datasource = datasource;
        this.inflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return this.datasource.size();
    }

    @Override
    public Object getItem(int position) {
        return this.datasource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are list positions, not coupon ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled rows are reused as they are, and every field is set again below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.public_coupon_list_item, null);

        }

        CouponModel coupon = datasource.get(position);

        ImageView image = (ImageView) convertView.findViewById(R.id.item_icon);
        // A new download starts on every bind, including when a recycled row is reused.
        new DownloadImageTask(image).execute(coupon.Icon.ImageUrl);

        TextView name=(TextView)convertView.findViewById(R.id.item_couponName);
        name.setText(coupon.CouponName);

        TextView expire=(TextView)convertView.findViewById(R.id.item_expireDate);
        // Uses ExpireDate, not the CouponExpireDate shown on the detail screen.
        expire.setText("领取截至日期："+AppStripHelper.doubleTimeToString(coupon.ExpireDate,"yyyy年MM月dd日"));

        return convertView;

    }
}
