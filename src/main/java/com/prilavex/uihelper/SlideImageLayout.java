/*
 * Builds views for an advertisement slideshow: one full-size image page per AdvertisementModel,
 * plus a row of small indicator dots. A page whose ImageID is 0 shows a placeholder and ignores
 * taps. Any other page downloads its image and opens it in ImageViewerActivity when tapped.
 * setCircleImageLayout must be called with the dot count before getCircleImageLayout, because that
 * method stores each dot in the array it creates.
 */
package com.prilavex.uihelper;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.AdvertisementModel;
import com.prilavex.appsmarttrip.ImageViewerActivity;

import java.util.ArrayList;

public class SlideImageLayout {
	private ArrayList<ImageView> imageList = null;
	private Context activity = null;
	private ImageView[] imageViews = null;
	private ImageView imageView = null;
	private ArrayList<AdvertisementModel> advs = null;

	public SlideImageLayout(Context activity, ArrayList<AdvertisementModel> list) {
		this.activity = activity;
		imageList = new ArrayList<ImageView>();
		advs = list;
	}

	public View getSlideImageLayout(int index) {
		LinearLayout layout = new LinearLayout(activity);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT,1);
		ImageView imageView = new ImageView(activity);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The index is stored as the view's tag so the click handler can look up the matching
		// advertisement in the shared list.
		imageView.setTag(index);
		if(advs.get(index).image.ImageID == 0)
			imageView.setImageResource(R.drawable.adv_empty);
		else
			new DownloadImageTask(imageView).execute(advs.get(index).image.ImageUrl);
		
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(advs.get((Integer)v.getTag()).image.ImageID == 0)
					return;
				Intent intent;
				intent = new Intent(activity, ImageViewerActivity.class);
				intent.putExtra("url", advs.get((Integer)v.getTag()).image.ImageUrl);
				activity.startActivity(intent);
			}
		});
		layout.addView(imageView, params);
		// Every page created is kept here, and each call adds one entry, even for an index that
		// was built before.
		imageList.add(imageView);
		return layout;
	}
	
	
	/**
	 * This wraps any view in a container of the given size, with 10 pixels of padding on the left
	 * and right.
	 */
	public View getLinearLayout(View v, int width, int height) {
		LinearLayout layout = new LinearLayout(activity);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				width, height,1);
		layout.setPadding(10,0,10,0);
		layout.addView(v, params);
		return layout;
	}

	public void setCircleImageLayout(int lenght){
		imageViews = new ImageView[lenght];
	}
	/**
	 * 获取用来张贴在导航的点元素，需要一个int值i来判定是否是第一个，因为需要默认选中第一个
	 * @param i
	 * @return
	 */
	public ImageView getCircleImageLayout(int i){
		imageView = new ImageView(activity);
		// Each dot is fixed at 10 by 10 pixels.
		imageView.setLayoutParams(new ViewGroup.LayoutParams(10,10));
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);

		// i must lie within the array length given to setCircleImageLayout. A later call with the
		// same i replaces the stored dot.
		imageViews[i] = imageView;
		if(i==0){
			//默认选中的是第一张图片，此时第一个小圆点是选中状态
		imageViews[i].setBackgroundResource(R.drawable.dot_selected);

		}else{
			imageViews[i].setBackgroundResource(R.drawable.dot_none);
		}
		return imageViews[i];
	}

}
