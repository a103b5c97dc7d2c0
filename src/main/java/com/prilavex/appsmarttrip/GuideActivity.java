/*
 * Shows the first-run guide as a ViewPager of four pages, above a row of dots, one per page. The
 * first three pages are full-screen images, and the fourth is an inflated end page with a close
 * button. The adapter adds and removes the same page views kept in pageViews, and the change
 * listener marks the dot of the selected page. Closing clears IsFirstLoad, saves the config,
 * stores a record with RecordType 6, goes home and finishes.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.RecordModel;
import com.prilavex.applogic.RecordRepository;
import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.AppStripHelper;

import java.util.ArrayList;

public class GuideActivity extends Activity{
	
	private ImageView imageView;
	private ImageView[] dotGroup;
	private ViewGroup dotLayout;
	private ViewPager viewPager;
	private ArrayList<View> pageViews;
	private ViewGroup pageLayout;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getLayoutInflater();
		pageViews = new ArrayList<View>();
		ImageView imgView1 = new ImageView(this);
		imgView1.setImageResource(R.drawable.guide1);
		imgView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
		pageViews.add(imgView1);
		ImageView imgView2 = new ImageView(this);
		imgView2.setImageResource(R.drawable.guide2);
		imgView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
		pageViews.add(imgView2);
		ImageView imgView3 = new ImageView(this);
		imgView3.setImageResource(R.drawable.guide3);
		imgView3.setScaleType(ImageView.ScaleType.CENTER_CROP);
		pageViews.add(imgView3);
		View view4 = inflater.inflate(R.layout.public_guide_end,null);
		pageViews.add(view4);
		// One dot per page, so the dot array and pageViews share indexes.
		dotGroup = new ImageView[pageViews.size()];
		pageLayout = (ViewGroup) inflater.inflate(R.layout.activity_guide, null);
		dotLayout = (ViewGroup) pageLayout.findViewById(R.id.viewGroup);
		viewPager = (ViewPager) pageLayout.findViewById(R.id.guidePages);
		for (int i = 0; i < pageViews.size(); i++) {
			imageView = new ImageView(this);
			// Dots are 20 by 20 pixels, and only dot 0 starts selected, matching the pager's first
			// page.
			imageView.setLayoutParams(new ViewGroup.LayoutParams(20,20));
			imageView.setPadding(20, 0, 20, 0);
			dotGroup[i] = imageView;
			if (i == 0) {
				dotGroup[i].setBackgroundResource(R.drawable.dot_selected);
			}
			else {
				dotGroup[i].setBackgroundResource(R.drawable.dot_none);
			}
			dotLayout.addView(dotGroup[i]);
		}
		setContentView(pageLayout);
		viewPager.setAdapter(new GuidePageAdapter());
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
	}
	

	class GuidePageAdapter extends PagerAdapter {

		/**
		 * Removes the same view instantiateItem added. The views live in pageViews for the whole
		 * activity and are reused, not recreated.
		 */
		@Override
		public void destroyItem(View v, int position, Object arg2) {
			((ViewPager) v).removeView(pageViews.get(position));
		}

		@Override
		public int getCount() {

			return pageViews.size();
		}

		@Override
		public Object instantiateItem(View v, int position) {
			((ViewPager) v).addView(pageViews.get(position));
			// Page 3 is the inflated end page. Its button is looked up through the pager, so the
			// page must be added first; a lookup before addView would return null.
			if(position==3){
				((Button)v.findViewById(R.id.btn_close_guide)).setOnClickListener(Button_OnClickListener);
			}
			return pageViews.get(position);
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The identity check works because instantiateItem returns the page view itself as the
			// key.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

	}

	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Each pass marks the selected dot and clears every other. For example, selecting page
			// 2 leaves dots 0, 1 and 3 as dot_none and dot 2 as dot_selected.
			for (int i = 0; i < dotGroup.length; i++) {
				dotGroup[position].setBackgroundResource(R.drawable.dot_selected);
				if (position != i) {
					dotGroup[i].setBackgroundResource(R.drawable.dot_none);
				}
			}
		}
	}
	
	private Button.OnClickListener Button_OnClickListener = new Button.OnClickListener() {
		public void onClick(View v) {
			// Clearing IsFirstLoad and saving the config happen before the record and navigation
			// steps.
			AppConfig.sharedInstance().IsFirstLoad = false;
			AppConfig.sharedInstance().saveToPreference();
			// initRecord runs first, then four fields are overwritten before UpdateRecord is
			// called.
			RecordModel r = new RecordModel();
			r.initRecord();
			r.RecordTitle = "";
			r.RecordFor = 0;
			r.RecordType = 6;
			r.Remark = "";
			RecordRepository.UpdateRecord(r);
			AppStripHelper.goHome(GuideActivity.this, false);
			// Finishing removes the guide from the back stack, so pressing back from home does not
			// return to it.
			GuideActivity.this.finish();
		}
	};

}
