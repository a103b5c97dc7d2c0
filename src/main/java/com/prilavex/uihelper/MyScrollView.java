/*
 * A scroll view that takes over a drag only when the drag is mostly vertical, leaving horizontal
 * drags to its children; canScroll latches that choice for the rest of the gesture.
 */
package com.prilavex.uihelper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 自定义控件，解决listview在scrollview中的滚动问题
 * */
public class MyScrollView extends ScrollView {
		
	OnTouchListener mGestureListener;

	private GestureDetector myGestureDetector = new GestureDetector(new YScrollDetector());

	/**
	 * Once a drag is judged horizontal this stays false until ACTION_UP resets it.
	 */
	private boolean canScroll = true;

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean onInterceptTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_UP)
		canScroll = true;
		// Because of the short-circuit, the detector sees an event only when the superclass would
		// intercept it.
		return super.onInterceptTouchEvent(event) && myGestureDetector.onTouchEvent(event);
	}

	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if(canScroll)
			{
				// E.g. distanceY 5 with distanceX 12 counts as horizontal and sets canScroll to
				// false.
				if(Math.abs(distanceY) >= Math.abs(distanceX))
				{
					canScroll = true;
				}
				else {
					canScroll = false;
				}
			}
			return canScroll;
		}
	}

}
