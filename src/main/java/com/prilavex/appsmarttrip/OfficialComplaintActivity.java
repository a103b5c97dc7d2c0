/*
 * Shows a complaint phone number and dials it when its image is tapped. The number comes from the
 * shared AppConfig's ReportTel, with a built-in number used when that is null or empty. The dial
 * intent reads the number back from the on-screen text view, so label and call always match.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilavex.AST_Taojing.R;
import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;

public class OfficialComplaintActivity extends Activity {

	private PageTopBar topbar;
	private ImageView image;
	private TextView tvPhone;
	private TextView tvType;

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.page_stay_still,
				R.anim.page_out_to_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_official_complaint);

		topbar = (PageTopBar) findViewById(R.id.activity_pagetopbar);
		image = (ImageView) findViewById(R.id.image);
		tvPhone = (TextView) findViewById(R.id.phone);
		tvType = (TextView) findViewById(R.id.type);

		topbar.setPageTopBarClickListener(new PageTopBarClickListener() {

			@Override
			public void topBarRightButtonClicked() {
			}

			@Override
			public void topBarLeftButtonClicked() {
				OfficialComplaintActivity.this.finish();
			}

			@Override
			public void topBarHomeButtonClicked() {
			}
		});

		tvType.setText("旅游投诉");
		String strPhone = AppConfig.sharedInstance().ReportTel;
		// A null or empty configured number falls back to the fixed one, so neither the label nor
		// the dial link is blank.
		if (AppStripHelper.isNullOrEmpty(strPhone)) {
			strPhone = "021-55501234";
		}
		tvPhone.setText(strPhone);
		image.setImageResource(R.drawable.official_service_phone);

		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// places the call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:" + tvPhone.getText().toString()));
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
