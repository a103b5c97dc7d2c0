/*
 * Menu of four official-service rows. onClick maps the tapped row's id to the screen to open, and
 * the top bar's back button closes this page with a slide-out animation. Both bulletin rows open
 * the same list screen and differ only in the integer Type extra, 5 or 0.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TableRow;

import com.prilavex.AST_Taojing.R;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;

public class OfficialActivity extends Activity implements View.OnClickListener {
	
	private PageTopBar topbar;
	/**
	 * Overridden so that closing slides this page out to the right while the page below stays
	 * still.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.page_stay_still,
				R.anim.page_out_to_right);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_official);
		
		topbar = (PageTopBar)findViewById(R.id.activity_pagetopbar);
		topbar.setPageTopBarClickListener(new PageTopBarClickListener() {
			
			@Override
			public void topBarRightButtonClicked() {
			}
			
			@Override
			public void topBarLeftButtonClicked() {
				OfficialActivity.this.finish();
			}
			
			@Override
			public void topBarHomeButtonClicked() {
			}
		});
		
		((TableRow)this.findViewById(R.id.official_trends)).setOnClickListener(this);
		((TableRow)this.findViewById(R.id.local_strategy)).setOnClickListener(this);
		((TableRow)this.findViewById(R.id.safty_relief)).setOnClickListener(this);
		((TableRow)this.findViewById(R.id.tourist_complaint)).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Stays null for any other view id, in which case nothing is started and no animation
		// runs.
		Intent intent = null;
		switch (v.getId()) {
			case R.id.official_trends:
				
				intent = new Intent(this, BulletinListActivity.class);
				intent.putExtra("Type", 5);
				
				break;
			case R.id.local_strategy:
				
				intent = new Intent(this, BulletinListActivity.class);
				intent.putExtra("Type", 0);
				
				break;
			case R.id.safty_relief:
				
				intent = new Intent(this, OfficialSaftyActivity.class);
				
				break;
			case R.id.tourist_complaint:
				
				intent = new Intent(this, OfficialComplaintActivity.class);
				
				break;
					
			default:
				break;
				
		}
		if (intent != null) {
			startActivity(intent);
			// The entry animation mirrors finish: the new page slides in from the right over a
			// still page.
			overridePendingTransition(R.anim.page_in_from_right,
					R.anim.page_stay_still);
		}
	}
	
}
