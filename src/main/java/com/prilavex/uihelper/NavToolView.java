/*
 * A horizontally scrolling tab strip of tag names. buildWithTags adds one label per tag, estimates
 * the total text width and spreads the spare screen width as equal side padding. moveTo highlights
 * the chosen label, restores the old one and scrolls the new one into view. A tap calls moveTo and
 * then the NavToolClickListener, which must be set before any tap; buildWithTags casts the
 * context, so it must be an Activity.
 */
package com.prilavex.uihelper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.TagModel;

import java.util.ArrayList;

public class NavToolView extends LinearLayout {
	private HorizontalScrollView scorller;
	private LinearLayout layer;//显示导航条layer  

	private Context context;
	/**
	 * Index of the highlighted label; starts at 0 to match the moveTo(0) at the end of
	 * buildWithTags.
	 */
	private int currentIndex = 0;//当前位置
	private NavToolClickListener listener = null;

	public NavToolView(Context context) {
		super(context);
		this.context=context;
		initView();  
	}
	
	public NavToolView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		initView();  
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	public void initView() {
		LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		inflater.inflate(R.layout.public_nav_tool_view, this, true);
		
		scorller = (HorizontalScrollView) findViewById(R.id.nav_h_scroll);
		layer = (LinearLayout) findViewById(R.id.nav_layer);
	}
	
	public void buildWithTags(ArrayList<TagModel> tags){		
		int space;

		int width = 0;
		for (int i = 0; i < tags.size(); i++) {

			TextView textView = new TextView(context);// 创建一个空间  
			textView.setText(tags.get(i).TagName);
			textView.setGravity(Gravity.CENTER);
			textView.setTextColor(getResources().getColor(R.color.text_black));
			layer.addView(textView); 

			final int index = i; 
			textView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					moveTo(index);
					listener.tagClicked(index);
				}
			});

			// Labels are not laid out yet, so width is estimated as character count times text
			// size in pixels, e.g. 4 characters at 42 px add 168.
			width += (int)(textView.length() *  textView.getTextSize()); 
			
			Log.d("tag", "width:" + width);
		}
		
		UIHelper h = new UIHelper((Activity)context);
		Log.d("tag", "screen width:" + h.GetScreenWidth());
		if(width < h.GetScreenWidth()){
			// Spare width is split across both sides of every label, e.g. screen 1080, text 600, 4
			// tags gives 480 / 8 = 60 px per side; the floor below keeps at least 10.
			space = (h.GetScreenWidth() - width) / (tags.size() * 2);
		}else{
			space = 0;
		}
		if(space < 10){
			space = 10;
		}
		
		Log.d("tag", "space:" + space);

		for (int i = 0; i < tags.size(); i++) {

			TextView tv = (TextView) layer.getChildAt(i);
			tv.setPadding(space, 3, space, 3);
		}

		moveTo(0);
	}
	
	public void moveTo(int index){
		//设置现在标签
		TextView tv = (TextView) layer.getChildAt(index);
		tv.setBackgroundResource(R.drawable.segment_current);
		tv.setTextColor(getResources().getColor(R.color.text_selected));
		// The rectangle is in the strip's coordinates, and passing false lets the scroll animate.
		scorller.requestChildRectangleOnScreen(layer, new Rect(tv.getLeft(),
				0, tv.getRight(), 0 + 20), false);
		
		// On the first build currentIndex and index are both 0, so only the highlight is applied.
		if(currentIndex != index){
			//设置背景
			((TextView) layer.getChildAt(currentIndex)).setBackgroundResource(R.drawable.segment_none); 
			((TextView) layer.getChildAt(currentIndex)).setTextColor(getResources().getColor(R.color.text_black));
			currentIndex = index;			
		}			
	}
	
	public interface NavToolClickListener{
		void tagClicked(int index);
	}
	
	public void setNavToolClickListener(NavToolClickListener listener){
		this.listener = listener;
	}
}
