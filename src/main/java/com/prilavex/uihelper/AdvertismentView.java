/*
 * A swipeable advert banner: it inflates a layout with a ViewPager and a row of dots, builds one
 * image page and one dot per advertisement in setAdvs, and keeps the dot for the current page
 * highlighted. Pager positions run far beyond the advert count and are folded back onto the pages
 * and adverts with the modulo operator. ImagePageChangeListener keeps pageIndex and autoScroll up
 * to date, and showNext reads both to step one page forward only while the user is not touching
 * the pager. Tapping a page opens ImageViewerActivity with the URL of the advert at pageIndex. A
 * scroller with a fixed duration is put into the pager by reflection.
 */
package com.prilavex.uihelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.AdvertisementModel;
import com.prilavex.appsmarttrip.ImageViewerActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class AdvertismentView extends RelativeLayout{
	private Context context;
	/**
	 * Pages handed to the pager, in advert order; with fewer than three adverts it holds repeated
	 * copies, so its size can exceed pageSize.
	 */
	private ArrayList<View> imagePageViews = new ArrayList<View>(); // 图片滑动页面视图列表
	private ViewPager viewPager = null; // 页面视图
	private ViewGroup imageCircleView = null; // 小圆点圆点视图容器
	private ImageView[] imageCircleViews = null; // 圆点视图列表
	/**
	 * Raw pager position, which keeps growing past pageSize; every use reduces it with % pageSize
	 * to reach an advert or a dot.
	 */
	public int pageIndex;
	private int pageSize;
	private ArrayList<AdvertisementModel> advs = new ArrayList<AdvertisementModel>();
	/**
	 * Set false by the page listener while the pager is dragged or settling; showNext does nothing
	 * while it is false.
	 */
	private boolean autoScroll=true;

	public AdvertismentView(Context context) {
		super(context);
		this.context = context;
		initView();
	}
	public AdvertismentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		initView();
	}
	 @Override
	 protected void onLayout(boolean changed, int l, int t, int r, int b)  
	 {  
	     super.onLayout(changed, l, t, r, b);  
	 }  
	// 初始化视图
	public void initView() {
		// Attaching to this view makes the pager and dot container its children, so the
		// findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.public_adv_pageview, this, true);
		viewPager = (ViewPager) this.findViewById(R.id.image_slide_page);
		// Runs before any adapter is set, so every page change, swiped or from showNext, animates
		// over the fixed duration.
		initViewPagerScroll(viewPager);
		imageCircleView = (ViewGroup) this.findViewById(R.id.layout_circle_images);
	}
	/**
	 * Rebuilds all pages and dots from the new list, back at page 0 as the new adapter is. An empty
	 * list hides the pager and attaches no adapter.
	 */
	public void setAdvs(ArrayList<AdvertisementModel> advs){
		this.advs = advs;
		pageSize =  advs.size();
		pageIndex = 0;
		// Drops the page views of any earlier list before the new ones are built.
		viewPager.removeAllViews();
		imageCircleView.removeAllViews();
		imagePageViews.clear();
		if(pageSize > 0){
			viewPager.setVisibility(View.VISIBLE);
			// 添加小圆点的图片
		    imageCircleViews = new ImageView[pageSize];
			for (int i = 0; i < pageSize; i++) {
				// 创建图片滑动页面
				imageCircleViews[i] = getCircleImageLayout(i);
				imageCircleView.addView(imageCircleViews[i]);
				// Index i is below pageSize, so the modulo inside getSlideImageLayout leaves it
				// unchanged here.
				imagePageViews.add(getSlideImageLayout(i));
			}
			// The pager holds three neighbouring positions at once; with one or two adverts the
			// pages are repeated so that those never fold onto the same view.
			while (imagePageViews.size() < 3)
				for (int i = 0; i < pageSize; i++)
					imagePageViews.add(getSlideImageLayout(i));
			
			// Set only after imagePageViews is complete, because the adapter reads that list on
			// every call; e.g. 2 adverts give 4 pages and 1 advert gives 3.
			viewPager.setAdapter(new SlideImageAdapter()); // 设置填充ViewPager页面的适配器
			// 设置页面切换监听
			viewPager.setOnPageChangeListener(new ImagePageChangeListener());
		}else{
			// With no adverts no adapter or listener is set, so the % pageSize in them is never
			// reached with a zero divisor.
			viewPager.setVisibility(View.GONE);
		}			
	}
	
	//----------------内部类----------------//
	//ViewPager滚动器，固定滚动时长
	private class ViewPagerScroller extends Scroller { 
		 /**
		  * Duration in milliseconds applied to every scroll, whatever duration ViewPager asks for.
		  */
		 private int mScrollDuration = 1000;	
		 public ViewPagerScroller(Context context) {
	            super(context);
	    }

	    public ViewPagerScroller(Context context, Interpolator interpolator) {
	            super(context, interpolator);
	    }

	    public ViewPagerScroller(Context context, Interpolator interpolator, boolean flywheel) {
	            super(context, interpolator, flywheel);
	    }

	    @Override
	    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
	            // The requested duration is ignored in favour of mScrollDuration.
	            super.startScroll(startX, startY, dx, dy, mScrollDuration);
	    }

	    @Override
	    public void startScroll(int startX, int startY, int dx, int dy) {
	            super.startScroll(startX, startY, dx, dy, mScrollDuration);
	    }
	}
	
	// 圆点切换监听内部类
	private class ImagePageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
			// Dragging and settling both lie above SCROLL_STATE_IDLE, so showNext pauses for both
			// and resumes only at idle.
			if(state>ViewPager.SCROLL_STATE_IDLE)
				autoScroll = false;
			else
				autoScroll = true;
		}
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int pageIndex) {
			// Keeps the raw position; e.g. position 7 with 3 adverts is stored as 7 and shown as
			// dot 1.
			AdvertismentView.this.pageIndex = pageIndex;
			for (int i = 0; i < pageSize; i++) {
				imageCircleViews[i].setBackgroundResource(R.drawable.dot_none);
			}
			// 7 % 3 = 1 marks the second dot after all dots were reset above.
			imageCircleViews[pageIndex % pageSize].setBackgroundResource(R.drawable.dot_selected);
		}
	}

	// 填充ViewPager页面的适配器
	private class SlideImageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// Reports a practically endless page count so the banner can keep paging forward.
			// Every position is folded onto the pages with position % imagePageViews.size(), so the
			// adapter is only attached when pageSize > 0.
			return Integer.MAX_VALUE;
		}
		
		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(imagePageViews.get(position % imagePageViews.size()));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(imagePageViews.get(position % imagePageViews.size()));
			// The page view itself is the key, which isViewFromObject matches by identity.
			return imagePageViews.get(position % imagePageViews.size());
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	// 填充ViewPager的页面
	public View getSlideImageLayout(int position) {
		// The page fills the pager and shows the adv_empty placeholder until DownloadImageTask is
		// handed the image view and the advert's URL.
		LinearLayout layout = new LinearLayout(context);
		LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
		ImageView images = new ImageView(context);
	    images.setImageResource(R.drawable.adv_empty);
	    images.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    DownloadImageTask task = new DownloadImageTask(images);
	    // Needs pageSize > 0, as the modulo would throw on zero; setAdvs calls this only after
	    // that check.
	    task.execute(new String[]{advs.get(position % pageSize).image.ImageUrl});
	    // The listener does not remember this page's advert; it reads pageIndex when tapped.
	    images.setOnClickListener(new ImageOnClickListener());
	    layout.addView(images,pl);
		return layout;
	}

	// 填充小圆点
	public ImageView getCircleImageLayout(int position) {
		ImageView image = new ImageView(context);
		// RelativeLayout.LayoutParams sizes are in pixels, so each dot is 15 by 15 pixels on any
		// screen.
		RelativeLayout.LayoutParams pl =new RelativeLayout.LayoutParams(15,15);
		image.setLayoutParams(pl);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		// 默认选中第一帧图片
		if (position == 0){
			image.setBackgroundResource(R.drawable.dot_selected);
		}
		else
			image.setBackgroundResource(R.drawable.dot_none);

		return image;
	}
	public void showNext(){
		// With one advert or while the user drags nothing moves; otherwise the next raw position
		// is shown with an animated scroll.
		if(pageSize>1 && autoScroll){
			pageIndex++;
			viewPager.setCurrentItem(pageIndex, true);
		}
	}
	
	private class ImageOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view) {
			Intent intent = new Intent( context,ImageViewerActivity.class);
			// Picks the advert from the current position, e.g. pageIndex 5 with 2 adverts opens
			// advert 1.
			intent.putExtra("url", advs.get(pageIndex%pageSize).image.ImageUrl);
			context.startActivity(intent);		
		}
	}
	
	private void initViewPagerScroll(ViewPager viewPager) {
	    try {
	            // Reads ViewPager's private field by name; if the field is missing or cannot be
	            // set, the exceptions below are swallowed and the default scroller stays.
	            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
	            mScroller.setAccessible(true);
	            ViewPagerScroller scroller = new ViewPagerScroller(viewPager.getContext());
	            mScroller.set(viewPager, scroller);
	    } catch (NoSuchFieldException e) {
	    } catch (IllegalArgumentException e) {
	    } catch (IllegalAccessException e) {
	    }
	}
}
