/*
 * Shows an account summary line and a table of rows that open account-related screens. viewDidLoad
 * wires the top bar and every row to this activity's onClick, then refreshAccount fills the
 * account line from the shared AppConfig login state. onResume repeats that refresh, so the line
 * changes after returning from another screen such as the login screen. A signed-out user is sent
 * to login from any row, and a signed-in user gets a screen chosen per row.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.prilavex.AST_Taojing.R;
import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;

public class MineActivity extends Activity implements View.OnClickListener {

	private PageTopBar topbar;
	
	private TextView tvAccountStatus;
	private TextView tvAccountContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine);
		viewDidLoad();
	}

	/**
	 * Must run after setContentView, because every lookup below reads views from the activity_mine
	 * layout.
	 */
	public void viewDidLoad()
	{
		topbar = (PageTopBar)findViewById(R.id.activitySetting_pagetopbar);
		// Only the left button acts; it closes the screen through the overridden finish so the
		// exit animation plays.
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
		
		((TableRow)findViewById(R.id.mine_account)).setOnClickListener(this);
		((TableRow)findViewById(R.id.mine_orders)).setOnClickListener(this);
		((TableRow)findViewById(R.id.mine_coupons)).setOnClickListener(this);
		((TableRow)findViewById(R.id.mine_travels)).setOnClickListener(this);
		((TableRow)findViewById(R.id.mine_comments)).setOnClickListener(this);
		((TableRow)findViewById(R.id.mine_favorites)).setOnClickListener(this);
		((TableRow)findViewById(R.id.mine_stores)).setOnClickListener(this);
		((TableRow)findViewById(R.id.mine_services)).setOnClickListener(this);
		
		tvAccountStatus = (TextView)findViewById(R.id.account_status);
		tvAccountContent = (TextView)findViewById(R.id.account_content);

		refreshAccount();
	}
	
	/**
	 * When logged in, the status line shows mine_action0 and the second line shows
	 * CurrentDisplayName. When logged out, the second line is set to GONE so it takes no space,
	 * and the status line shows the login prompt.
	 */
	public void refreshAccount()
	{
		if(AppConfig.sharedInstance().isUserLogin())
		{
			tvAccountContent.setVisibility(View.VISIBLE);
			tvAccountStatus.setText(getResources().getString(R.string.mine_action0));
			tvAccountContent.setText(AppConfig.sharedInstance().CurrentDisplayName);
		}
		else
		{
			tvAccountContent.setVisibility(View.GONE);
			tvAccountStatus.setText(getResources().getString(R.string.action_login));
		}
		
	}
	
	@Override
	protected void onResume()
	{
		// Runs on every return to this screen as well as the first, so signing in or out elsewhere
		// shows here without recreating the activity.
		refreshAccount();
		
		super.onResume();
	}

	@Override
	public void finish()
	{
		super.finish();
		// Called after super.finish so the closing screen slides out to the right while the one
		// beneath stays still.
		overridePendingTransition(R.anim.page_stay_still, R.anim.page_out_to_right);
	}
	
	@Override
	public void onClick(View v)
	{
		final int SwitchId = v.getId();
		
		
		Intent intent = null;
		
		// The login check comes before the switch, so every row, the account row included, leads
		// to LoginActivity for a signed-out user.
		if(AppConfig.sharedInstance().isUserLogin())
		{
			switch (SwitchId) 
			{
				case R.id.mine_account:
					intent = new Intent(MineActivity.this, ProfileActivity.class);
					break;	
				
				case R.id.mine_orders:
					intent = new Intent(MineActivity.this, MyReservationActivity.class);
					break;
				
				case R.id.mine_coupons:
					intent = new Intent(MineActivity.this, CouponListActivity.class);
					intent.putExtra("role", "mine");
					break;
					
				case R.id.mine_travels:
					intent = new Intent(MineActivity.this, MyTravelsActivity.class);
					break;	
				
				case R.id.mine_comments:
					intent = new Intent(MineActivity.this, CommentListActivity.class);
					intent.putExtra("Type", 0);
					break;
				
				case R.id.mine_favorites:
					intent = new Intent(MineActivity.this, MyFavoriteActivity.class);
					break;
				
				case R.id.mine_stores:
					// A grade above zero opens the store screen; zero or below opens
					// AdvancedSettingActivity instead.
					if(AppConfig.sharedInstance().CurrentUserGrade > 0)
					{
						intent = new Intent(MineActivity.this, MyStoreActivity.class);
					}
					else
					{
						intent = new Intent(MineActivity.this, AdvancedSettingActivity.class);
					}
					break;
					
				case R.id.mine_services:
					intent = new Intent(MineActivity.this, MyServiceActivity.class);
					break;
			}
		}
		else
		{
			intent = new Intent(MineActivity.this, LoginActivity.class);
		}

		// intent stays null only when a signed-in user taps a view whose id matches no case, and
		// then nothing starts.
		if(intent != null)
		{
			startActivity(intent);
			overridePendingTransition(R.anim.page_in_from_right, R.anim.page_stay_still);
		}
		
	}
	
}
