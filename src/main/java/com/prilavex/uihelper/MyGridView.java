/*
 * A grid view whose height grows to fit all of its rows, so it does not scroll by itself.
 */
package com.prilavex.uihelper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 自定义控件，解决多布局滚动问题
 * */
public class MyGridView extends GridView{
	public MyGridView(Context context) {
		super(context);
	}


	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyGridView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // MAX_VALUE >> 2 is the largest size a MeasureSpec's 30-bit size field can hold, so
	    // AT_MOST sets no practical limit.
	    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,  MeasureSpec.AT_MOST));
	}
}
