/*
 * Builds a top navigation bar from an inflated layout, with a title and left, home and right
 * buttons whose look and visibility come from XML attributes read once in the constructor. Each
 * button's click is forwarded to one PageTopBarClickListener set later through
 * setPageTopBarClickListener, and clicks made while no listener is set are ignored. After
 * inflation, a page can still change the title and the right button through the setter methods.
 */
package com.prilavex.uihelper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilavex.AST_Taojing.R;

public class PageTopBar extends LinearLayout {

	private TextView txtTitle;
	/**
	 * These hold resource ids read from attributes. A value of 0 means no drawable was given, and
	 * that keeps the matching button hidden.
	 */
	int leftBtnBg, homeBtnBg;
	int rightBtnBg = 0;
	private String pageTitle, rightBtnText;
	private Button leftBtn, homeBtn, noneBtn, rightBtn;
	private PageTopBarClickListener clickListener = null;
	public PageTopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initView(context, attrs);
	}
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b){
		super.onLayout(changed, l, t, r, b);
		
	}
	/**
	 * This method inflates the layout and looks up the views that every setter uses, so it must
	 * run before any setter. With null attrs, every id stays 0 and the title and right text stay
	 * null, so all buttons end up invisible or gone.
	 */
	public void initView(Context context, AttributeSet attrs){
		LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflate.inflate(R.layout.public_page_topbar, this, true);
		txtTitle = (TextView) findViewById(R.id.publicPage_txtTopBarTitle);
		leftBtn = (Button) findViewById(R.id.publicPage_btnLeft);
		homeBtn = (Button)findViewById(R.id.publicPage_btnHome);
		noneBtn = (Button)findViewById(R.id.publicPage_btnNone);
		rightBtn = (Button)findViewById(R.id.publicPage_btnRight);
		if(attrs!=null){
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageTopBar);
			pageTitle = a.getString(R.styleable.PageTopBar_title);
			leftBtnBg = a.getResourceId(R.styleable.PageTopBar_leftBtnBg, 0);
			homeBtnBg = a.getResourceId(R.styleable.PageTopBar_homeBtnBg, 0);
			rightBtnBg = a.getResourceId(R.styleable.PageTopBar_rightBtnBg, 0);
			rightBtnText = a.getString(R.styleable.PageTopBar_rightBtnText);
			// The needed values are already copied into fields at this point, so the TypedArray
			// can be returned to the framework's pool.
			a.recycle();
		}
		if(!AppStripHelper.isNullOrEmpty(pageTitle))
			txtTitle.setText(pageTitle);
		// When there is no drawable, the left button is made INVISIBLE rather than GONE. It
		// therefore still takes up its space in the layout.
		if(leftBtnBg!=0){
			leftBtn.setBackgroundResource(leftBtnBg);
			leftBtn.setVisibility(View.VISIBLE);
		}
		else
			leftBtn.setVisibility(View.INVISIBLE);
		 
		leftBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(clickListener!=null)
					clickListener.topBarLeftButtonClicked();
			}
		});
		
		// If a home drawable is set, noneBtn stays in the layout as invisible and keeps its space.
		// If not, both buttons are removed from layout with GONE.
		if(homeBtnBg!=0){
			homeBtn.setBackgroundResource(homeBtnBg);
			homeBtn.setVisibility(View.VISIBLE);
			noneBtn.setVisibility(View.INVISIBLE);
		}
		else{
			homeBtn.setVisibility(View.GONE);
			noneBtn.setVisibility(View.GONE);
		}
		homeBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(clickListener!=null)
					clickListener.topBarHomeButtonClicked();
			}
		});
		// The right button appears when either a drawable or a text is given. For example, text
		// alone gives a visible button with white text on the layout's own background.
		if(rightBtnBg!=0 || rightBtnText!=null){
			rightBtn.setVisibility(View.VISIBLE);
			if(rightBtnBg!=0)
				rightBtn.setBackgroundResource(rightBtnBg);
			if(rightBtnText!=null){
				rightBtn.setText(rightBtnText);
				rightBtn.setTextColor(Color.WHITE);
			}
		}
		else
			rightBtn.setVisibility(View.INVISIBLE);
		rightBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(clickListener!=null)
					clickListener.topBarRightButtonClicked();
				
			}
		});
		
		
	}
	public void setBarTitle(SpannableString ss){
		txtTitle.setText(ss);
	}

	public void setBarTitle(String title){
		txtTitle.setText(title);
	}

	/**
	 * This also forces the button visible, because initView may have hidden it when no attributes
	 * were given.
	 */
	public void setRightButtonBg(int bgId){
		this.rightBtn.setVisibility(View.VISIBLE);
		this.rightBtn.setBackgroundResource(bgId);
	}
	
	public void setRightButtonEnable(boolean isEnable){
		this.rightBtn.setEnabled(isEnable);
	}

	/**
	 * This follows the XML text path by making the button visible and its text white.
	 */
	public void setRightButtonText(String text){
		this.rightBtn.setVisibility(View.VISIBLE);
		this.rightBtn.setText(text);
		this.rightBtn.setTextColor(Color.WHITE);
	}
	/**
	 * This replaces any earlier listener. Passing null makes every bar button do nothing on click.
	 */
	public void setPageTopBarClickListener(PageTopBarClickListener listener){
		this.clickListener = listener;
	}

}
