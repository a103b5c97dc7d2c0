/*
 * Static safety-help screen. The first text block comes from a string resource. The second joins
 * two more resource strings with the assistance and police numbers from AppConfig, each replaced
 * by a fixed fallback when null or empty.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.prilavex.AST_Taojing.R;
import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;

public class OfficialSaftyActivity extends Activity {

	private PageTopBar topbar;

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.page_stay_still,
				R.anim.page_out_to_right);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_official_safty);

		topbar = (PageTopBar) findViewById(R.id.activity_pagetopbar);

		topbar.setPageTopBarClickListener(new PageTopBarClickListener() {

			@Override
			public void topBarRightButtonClicked() {
			}

			@Override
			public void topBarLeftButtonClicked() {
				OfficialSaftyActivity.this.finish();
			}

			@Override
			public void topBarHomeButtonClicked() {
			}
		});

		TextView tvcontent1 = (TextView) findViewById(R.id.safty_content1);
		tvcontent1.setText(getString(R.string.safty_content1));

		String strPhone = AppConfig.sharedInstance().AssistTel;
		if (AppStripHelper.isNullOrEmpty(strPhone)) {
			strPhone = "021-55501234";
		}

		// Checked separately from AssistTel, so either number can fall back while the other is
		// configured.
		String strTel = AppConfig.sharedInstance().PoliceTel;
		if (AppStripHelper.isNullOrEmpty(strTel)) {
			strTel = "110";
		}

		TextView tvcontent2 = (TextView) findViewById(R.id.safty_content2);
		// Builds label, assistance number, line break, second label, police number, so the two
		// numbers end up on separate lines.
		String strContent2 = getString(R.string.safty_content2) + strPhone
				+ "\n" + getString(R.string.safty_content3) + strTel;
		tvcontent2.setText(strContent2);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
