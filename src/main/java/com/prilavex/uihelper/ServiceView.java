/*
 * A table layout that inflates a fixed service item layout from both constructors, so it works
 * whether it is created in code or from XML.
 */
package com.prilavex.uihelper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TableLayout;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.ResidentModel;

public class ServiceView extends TableLayout {

	public ServiceView(Context context, AttributeSet attrs){
		super(context, attrs);
		this.initView(context);
	}
	public ServiceView(Context context) {
		super(context);
		this.initView(context);
	}
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b){
		super.onLayout(changed, l, t, r, b);
		
	}
	/**
	 * The inflated views attach to this layout itself, so no separate addView is needed.
	 */
	public void initView(Context context){
		LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflate.inflate(R.layout.public_service_item, this, true);
	}
	public void buildWithData(ResidentModel resident){
		
	}
}
