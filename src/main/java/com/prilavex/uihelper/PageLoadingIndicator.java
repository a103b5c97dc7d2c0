/*
 * A clickable overlay in the page-loading background colour with an indeterminate horizontal
 * progress bar centred in it.
 */
package com.prilavex.uihelper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.prilavex.AST_Taojing.R;

public class PageLoadingIndicator extends RelativeLayout {
	private ProgressBar indicator;

	public PageLoadingIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		indicator = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		indicator.setIndeterminate(true);
		addView(indicator);
		
		setBackgroundColor(getResources().getColor(R.color.page_loading_background));
		// Being clickable, the overlay consumes taps so they do not reach the views beneath it
		// while it is shown.
		setClickable(true);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		indicator.setLayoutParams(params);
	}
}
