/*
 * Binds MerchantModel entries to rows of the merchant list layout, keeping a view holder in each
 * row's tag so recycled rows skip the view lookups. Every getView call resets the badge icons,
 * starts an icon download, formats the per-person price with styled spans and derives the
 * positive-review percentage. When type is 1 it also shows a checkbox that writes its state back
 * to the item. datasource is public and read on every call, so callers swap or mutate the list and
 * then call notifyDataSetChanged.
 */
package com.prilavex.appsmarttrip;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.MerchantModel;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.DownloadImageTask;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class MerchantListAdapter extends BaseAdapter {
	
	public ArrayList<MerchantModel> datasource = null;
	
	public LayoutInflater inflater = null; 

	/**
	 * 1 shows a per-row checkbox bound to each item's isChecked; any other value hides it.
	 */
	public int type = 0;

	public MerchantListAdapter(ArrayList<MerchantModel> source, Context context) {
		datasource = source;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return datasource.size();
	}

	@Override
	public Object getItem(int index) {
		return datasource.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The id is simply the position.
		return index;
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		
		MerchantListViewHolder holder = null;
		View rowView = null;

		if (convertView == null) {
			holder = new MerchantListViewHolder();
			rowView = inflater.inflate(R.layout.public_merchant_list_item, null);
			holder.icon = (ImageView)rowView.findViewById(R.id.item_icon);
			holder.merchantName = (TextView)rowView.findViewById(R.id.item_merchantName);
			holder.pricePerPerson = (TextView)rowView.findViewById(R.id.item_pricePerPerson);
			holder.niceGrade = (TextView)rowView.findViewById(R.id.item_niceGrade);
			holder.favoriteCount = (TextView)rowView.findViewById(R.id.item_favoriteCountText);
			holder.checkedInCount = (TextView)rowView.findViewById(R.id.item_checkedInCountText);
			holder.icCoupon = (ImageView)rowView.findViewById(R.id.list_ic_coupon);
			holder.icOrder = (ImageView)rowView.findViewById(R.id.list_ic_order);
			holder.icRecommend = (ImageView)rowView.findViewById(R.id.list_ic_recommend);
			holder.icSign = (ImageView)rowView.findViewById(R.id.list_ic_sign);
	        holder.check = (CheckBox)rowView.findViewById(R.id.check);
			rowView.setTag(holder);
		}
		else {
			holder = (MerchantListViewHolder)convertView.getTag();
			rowView = convertView;
		}
		// Badges start hidden on every bind because a recycled row may still show the previous
		// merchant's icons; each is shown again below only if its flag is set.
		holder.icCoupon.setVisibility(View.GONE);
		holder.icOrder.setVisibility(View.GONE);
		holder.icRecommend.setVisibility(View.GONE);
		holder.icSign.setVisibility(View.GONE);
		MerchantModel item = datasource.get(index);
		// US symbols force "." as the decimal separator, which the span offsets below search for.
		// "###.00" keeps two decimals and no leading zero: 25 becomes "25.00" and 0.5 becomes
		// ".50".
		DecimalFormat decimalFormat=new DecimalFormat("###.00", new DecimalFormatSymbols(Locale.US)); 
		// 商家图标
		holder.icon.setTag(item.MerchantID);
		new DownloadImageTask(holder.icon).execute(item.Icon.ImageUrl);		
		// 商家名称
		holder.merchantName.setText(item.MerchantName);	
		// 人均价格
		if (!AppStripHelper.isNullOrEmpty(item.PriceTitle) && item.PricePerPerson != 0) {
			holder.pricePerPerson.setVisibility(View.VISIBLE);
			// Two characters of PriceTitle, then the number, then ￥, so PriceTitle must have at
			// least two characters. With price 25 the text is the two prefix characters plus
			// "25.00￥", and the number runs from index 2 up to the ￥.
			String price = item.PriceTitle.substring(0, 2) + decimalFormat.format(item.PricePerPerson) + "￥";
			
			SpannableString msp = new SpannableString(price);
			// The integer part, from index 2 to the dot, is enlarged 1.5 times; when the dot sits
			// at index 2, as for ".50", there is no integer part and the span is skipped. The
			// color span then covers the whole number.
			if(price.lastIndexOf(".") != 2) {
				msp.setSpan(new RelativeSizeSpan(1.5f), 2, price.lastIndexOf("."), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			msp.setSpan(new ForegroundColorSpan(Color.parseColor("#ffff8a00")), 2, price.lastIndexOf("￥"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.pricePerPerson.setText(msp);  			
		}
		else {
			holder.pricePerPerson.setVisibility(View.GONE);
		}
		// 好评率
		double grade = 0;
		// With no reviews the grade shows 80%; otherwise it is strong reviews as a share of all
		// reviews, e.g. 7 of 9 gives 77.77, shown as 77% because the cast truncates.
		if(item.ReviewCount==0) {
			grade = 80;
		}
		else {
			grade = item.ReviewStrongCount * 100 / (item.ReviewCount * 1.0);
		}
		holder.niceGrade.setText(rowView.getContext().getResources().getString(R.string.merchant_grade) + (int)grade+"%");															
		// 点评条数
		holder.favoriteCount.setText(""+item.ReviewCount);
		// 签到条数
		holder.checkedInCount.setText(""+item.CheckInCount);
		// 优惠券
		if(item.HasCoupon)
			holder.icCoupon.setVisibility(View.VISIBLE);
		// 预定
		if(item.BookSupport)
			holder.icOrder.setVisibility(View.VISIBLE);
		// 推荐
		if(item.IsRecommend)
			holder.icRecommend.setVisibility(View.VISIBLE);
		// 商家认证
		if(item.IsVerified)
			holder.icSign.setVisibility(View.VISIBLE);
		
        if(type == 1) {
            holder.check.setVisibility(View.VISIBLE);
            // 复用的行可能带有上一行的监听器，先移除再设置选中状态
            holder.check.setOnCheckedChangeListener(null);
            holder.check.setChecked(item.isChecked);
            holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Writes through the index captured for this bind, so a toggle updates the
					// item this row currently shows.
					datasource.get(index).isChecked = isChecked;
				}
            });
        }
        else {
        	holder.check.setVisibility(View.GONE);
        }
		
		return rowView;
	}
	
	/**
	 * Child views of one row, cached in the row's tag by getView.
	 */
	static class MerchantListViewHolder {
		ImageView icon;
		TextView merchantName;
		ImageView recommend;
		TextView pricePerPerson;
		TextView niceGrade;
		TextView favoriteCount;
		TextView checkedInCount;
		TextView distance;
		ImageView icCoupon;
		ImageView icOrder;
		ImageView icRecommend;
		ImageView icSign;
        CheckBox check;
	}
}
