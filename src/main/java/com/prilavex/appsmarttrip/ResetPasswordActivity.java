/*
 * Lets a user set a new password with a validation code for the phone number passed in the
 * "phoneNum" extra. The reset button checks that both password fields match, then posts a JSON
 * body to "/member/resetpassword". The reply comes back as a message to handler, which on success
 * returns to LoginActivity and shows the server's message. The top bar's right button also leads
 * to LoginActivity, while its left button just closes the screen.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.prilavex.AST_Taojing.R;
import com.prilavex.uihelper.AppStrip;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;
import com.prilavex.uihelper.WebDataRequest;
import com.prilavex.uihelper.WebDataRequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends Activity {

	private EditText txtCode;
	private EditText txtPasswd; 
	private EditText txtRepass;
	private String phoneNum;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Read once here and reused for every request; getStringExtra yields null when the extra
		// is absent.
		phoneNum = intent.getStringExtra("phoneNum");
		setContentView(R.layout.activity_reset_password);
		doForget();
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	public void doForget(){
		PageTopBar topbar = (PageTopBar) this.findViewById(R.id.activitySetting_foget_topbar);
		topbar.setBarTitle(this.getString(R.string.title_activity_forget_password));
		topbar.setPageTopBarClickListener(new PageTopBarClickListener() {	
			@Override
			public void topBarRightButtonClicked() {
				doCancel();
			}		
			@Override
			public void topBarLeftButtonClicked() {
				finish();
			}
			
			@Override
			public void topBarHomeButtonClicked() {
			}
		});
		
		txtCode = (EditText) findViewById(R.id.activitySetting_foget_txtCode);
		txtPasswd = (EditText) findViewById(R.id.activitySetting_foget_txtPasswd);
		txtRepass = (EditText) findViewById(R.id.activitySetting_foget_txtRepass);
		Button btreset =(Button) findViewById(R.id.activitySetting_foget_reset);
		
		btreset.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				String vcode = txtCode.getText().toString();
				String passwd = txtPasswd.getText().toString();
				String repass = txtRepass.getText().toString();
				// The comparison is exact and case-sensitive: "abc" and "abc " differ, while two
				// empty fields count as matching and are sent.
				if(passwd.equals(repass)){
					// values are quoted and escaped so that user input cannot break the JSON
					String strJson = String.format("{\"phone_number\":%s,\"validation_code\":%s,\"password\":%s}", 
																														JSONObject.quote(phoneNum),JSONObject.quote(vcode),JSONObject.quote(passwd));
					// Request code 100 and the handler field route the server's reply back to this
					// activity.
					WebDataRequest.requestPost(100, handler, "/member/resetpassword", strJson);
				}else{
					Toast.makeText(AppStrip.appContext,getResources().getString(R.string.long_text7), Toast.LENGTH_LONG).show();
				}
			}
		}); 

	}
	
	public void doCancel(){
		Intent intent = new Intent(ResetPasswordActivity.this, LoginActivity.class);
		// CLEAR_TOP brings an existing LoginActivity in the task forward and closes the screens
		// above it, this one included.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.page_stay_still, R.anim.page_out_to_right);
	}
	
	
	/**
	 * Created with the no-argument constructor while the activity's fields are set up on the main
	 * thread, so handleMessage runs there and may show toasts and start activities.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			String strJson = msg.getData().getString("ResponseText");
			if(WebDataRequestHelper.validateJsonResponse(strJson)){
				JSONObject jsonObject;
				try {
					jsonObject = WebDataRequestHelper.getJsonObject(strJson);
					if(WebDataRequestHelper.validateJsonObject(jsonObject)){					
						// A false "Detail" leaves the user on this screen with no message; a
						// missing key throws and is only printed.
						if(jsonObject.getBoolean("Detail")){
							doCancel();	
							Toast.makeText(AppStrip.appContext,jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		};
	};
}
