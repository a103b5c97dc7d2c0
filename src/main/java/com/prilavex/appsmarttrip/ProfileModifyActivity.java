/*
 * Edits one text value, either the nickname or the email, for ProfileActivity and hands it back.
 * The right top-bar button returns the text under "params" with RESULT_OK, while the left button
 * closes without setting a result, which the caller treats as a cancel.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.prilavex.AST_Taojing.R;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;

public class ProfileModifyActivity extends Activity {

	private PageTopBar topbar;
	private EditText content;
	
	@Override
	public void finish() {
		super.finish();
		this.overridePendingTransition(R.anim.page_stay_still, R.anim.page_out_to_right);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_profile_modify);
		
		this.topbar = (PageTopBar)this.findViewById(R.id.activity_pagetopbar);
		this.topbar.setPageTopBarClickListener(new PageTopBarClickListener(){

			@Override
			public void topBarLeftButtonClicked() {
				finish();
			}

			@Override
			public void topBarRightButtonClicked() {
				Intent data = new Intent();
				data.putExtra("params", ProfileModifyActivity.this.content.getText().toString());
				// Set before finish so the caller's onActivityResult sees RESULT_OK together with
				// the "params" text.
				setResult(RESULT_OK, data);
				finish();
			}

			@Override
			public void topBarHomeButtonClicked() {

			}
			
		});
		
		this.content = (EditText) this.findViewById(R.id.modify_txtContent);
		
		Intent intent = this.getIntent();
		// A "nickname" extra takes precedence; any other launch is treated as email editing and
		// loads the "email" extra.
		if(intent.hasExtra("nickname"))
		{
			this.topbar.setBarTitle("修改昵称");
			this.content.setText(intent.getStringExtra("nickname"));
		}
		else
		{
			this.topbar.setBarTitle("修改邮箱");
			this.content.setText(intent.getStringExtra("email"));
		}
		
		
	}
	
	protected void onResume() {
		super.onResume();
	}

}
