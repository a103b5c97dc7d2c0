/*
 * A relative layout that takes its width from the parent and forces its height to width times
 * ppHeight divided by ppWidth. Both ratio terms come from XML attributes or from code, and each
 * defaults to 1, which gives a square.
 */
package com.prilavex.uihelper;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import com.prilavex.AST_Taojing.R;

public class ProportionLayout extends RelativeLayout {
	private int ppWidth = 1, ppHeight = 1;

	
	public ProportionLayout(Context context) {
		super(context);
	}

	public ProportionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProportionLayout);
		this.ppWidth = a.getInt(R.styleable.ProportionLayout_pp_width, 1);
		this.ppHeight = a.getInt(R.styleable.ProportionLayout_pp_height, 1);
		a.recycle();
		Log.d("tag", "" + ppWidth + "/" + ppHeight);
	}
	/**
	 * The new ratio takes effect on the next measure pass. This method does not request one
	 * itself.
	 */
	public void setProportion(int w, int h){
		ppWidth = w;
		ppHeight = h;
	}
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		setMeasuredDimension(getDefaultSize(0,widthMeasureSpec),getDefaultSize(0,heightMeasureSpec));
		int childWidthSize = getMeasuredWidth();
		int childHeightSize = getMeasuredHeight();
		// This uses integer math, so the result rounds down. For example, width 1080 with ratio
		// 16:9 gives 1080*9/16 = 607.
		int h = childWidthSize * ppHeight / ppWidth;
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize,MeasureSpec.EXACTLY);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(h,MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
