/*
 * Settings screen where two checkboxes mirror and update AppConfig flags, and four rows open
 * further screens or a share chooser. onCreate reads IsClearCache and IsNotifyable into the
 * checkboxes before attaching listeners. After that, each change writes its flag back and calls
 * saveToPreference at once. onClick maps each row id to an intent and starts it with the slide-in
 * animation, and finish plays the matching slide-out.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableRow;

import com.prilavex.AST_Taojing.R;
import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;

public class MoreActivity extends Activity implements View.OnClickListener {

	private PageTopBar topbar;
	
	@Override
	public void finish()
	{
		super.finish();
		overridePendingTransition(R.anim.page_stay_still, R.anim.page_out_to_right);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		
		topbar = (PageTopBar)findViewById(R.id.activitySetting_pagetopbar);
		topbar.setBarTitle(getString(R.string.action_settings));
		topbar.setPageTopBarClickListener(new PageTopBarClickListener(){
			
			@Override
			public void topBarLeftButtonClicked()
			{
				finish();
			}
			
			@Override
			public void topBarHomeButtonClicked()	{}
			
			@Override
			public void topBarRightButtonClicked()	{}
			
		});
		
		((TableRow)findViewById(R.id.more_aboutUs)).setOnClickListener(this);
		((TableRow)findViewById(R.id.more_attentionUs)).setOnClickListener(this);
		((TableRow)findViewById(R.id.more_feedBack)).setOnClickListener(this);
		((TableRow)findViewById(R.id.more_appRecommend)).setOnClickListener(this);
	
		// The checked state is set before the listeners below are attached, so loading the stored
		// values does not trigger a save.
		CheckBox cbCache = (CheckBox)findViewById(R.id.more_cache);
		cbCache.setChecked(AppConfig.sharedInstance().IsClearCache);
		
		CheckBox cbNotify = (CheckBox)findViewById(R.id.more_notify);
		cbNotify.setChecked(AppConfig.sharedInstance().IsNotifyable);
		
		cbCache.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The flag is written to the shared instance first and then persisted, so each
				// toggle is saved immediately rather than when the screen closes.
				AppConfig.sharedInstance().IsClearCache = isChecked;
				AppConfig.sharedInstance().saveToPreference();
			}
			
		});
		
		cbNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppConfig.sharedInstance().IsNotifyable = isChecked;
				AppConfig.sharedInstance().saveToPreference();
			}
			
		});
		
	}

	@Override
	protected void onResume()
	{
		super.onResume();

	}
	
	@Override
	public void onClick(View v)
	{
		final int SwitchId = v.getId();
		
		Intent intent = null;
		switch (SwitchId) 
		{
			
			case R.id.more_attentionUs:
				intent = new Intent(MoreActivity.this, OtherActivity.class);
				intent.putExtra("Type", 0);
				break;
			
			case R.id.more_aboutUs:
				intent = new Intent(MoreActivity.this, AboutUsSettingActivity.class);
				break;
				
			case R.id.more_appRecommend:
				//分享APP
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Share");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, AppConfig.sharedInstance().AreaName + "旅游通 https://product.example/app/share.html");	
				break;
			
			case R.id.more_feedBack:
				intent = new Intent(MoreActivity.this, SubmitMessageActivity.class);
				intent.putExtra("operation", "FeedBack");
				break;
		}
		
		// Null only when the clicked view's id matches no case, so such a click does nothing.
		if(intent != null){
			startActivity(intent);
			overridePendingTransition(R.anim.page_in_from_right, R.anim.page_stay_still);
		}
		
	}
	
}
