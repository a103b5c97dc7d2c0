/*
 * Asks the server to send a verification code to a phone number. When the server answers true, it
 * opens the next step chosen by the processType extra: reset password for "forget", registration
 * for "regist". The button posts the number as {"mp":...} with request code 100. The handler
 * checks the reply and calls doHandler, which passes the number on as "phoneNum".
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

import com.prilavex.AST_Taojing.R;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;
import com.prilavex.uihelper.WebDataRequest;
import com.prilavex.uihelper.WebDataRequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVerificationCodeActivity extends Activity {

	private String processType;
	private Button btnGet;
	private EditText txtMobile;

	@Override
	public void finish() {
		super.finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_getverificationcode);
		super.onCreate(savedInstanceState);
		processType = getIntent().getStringExtra("processType");
		PageTopBar PageTopBarLayout = (PageTopBar) findViewById(R.id.activitygetVerificationCode_topbar);
		// Comparing from the literal side means a missing extra (null) matches neither value and
		// leaves the layout's title.
		if ("forget".equalsIgnoreCase(processType)) {
			PageTopBarLayout.setBarTitle(getString(R.string.title_activity_forget_password));
		} else if ("regist".equalsIgnoreCase(processType)) {
			PageTopBarLayout.setBarTitle(getString(R.string.action_register));
		}
		PageTopBarLayout.setPageTopBarClickListener(new PageTopBarClickListener() {
			public void topBarLeftButtonClicked() {
				finish();
			}
			public void topBarRightButtonClicked() {

			}
			public void topBarHomeButtonClicked() {

			}
		});
		
		txtMobile = (EditText) findViewById(R.id.activityGetCode_txtMobile);
		btnGet = (Button) findViewById(R.id.activityGetCode_btnGet);
		btnGet.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				doClick();
			}
		});

	}
	public void doClick() {
		// Escape the number so it stays inside the JSON string value
		String quotedMobile=JSONObject.quote(txtMobile.getText().toString());
		// For input 138 the body is {"mp":"138"}.
		String jsonString=String.format("{\"mp\":\"%s\"}", quotedMobile.substring(1, quotedMobile.length()-1));
		WebDataRequest.requestPost(100, handler, "/member/validationcode", jsonString);
	}
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String jsonResultString = msg.getData().getString("ResponseText");
			if (WebDataRequestHelper.validateJsonResponse(jsonResultString)) {
				try {
					JSONObject jsonadd = WebDataRequestHelper.getJsonObject(jsonResultString);
					// Replies that fail either check are dropped without any message, unlike the
					// service editor, which opens login.
					if (WebDataRequestHelper.validateJsonObject(jsonadd)) {
						switch (msg.arg1) {
						case 100:
							// A missing or non-boolean Detail throws JSONException, which is only
							// printed; false also stays on this screen.
							boolean validResult = jsonadd.getBoolean("Detail");
							if (validResult) {
								doHandler();
							}
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
	};

	public void doHandler() {
		Intent go;
		if ("forget".equalsIgnoreCase(processType)) {
			go = new Intent(this, ResetPasswordActivity.class);
		} else if ("regist".equalsIgnoreCase(processType)) {
			go = new Intent(this, RegistActivity.class);
		}
		else{
			go=null;
		}
		// Any other processType has no next screen.
		if (go == null) return;
		// The number is read from the text box again at this point, not taken from the request
		// that was sent.
		go.putExtra("phoneNum", txtMobile.getText().toString());
		startActivity(go);
		// The next screen slides in from the right while this one stays still.
		overridePendingTransition(R.anim.page_in_from_right,
				R.anim.page_stay_still);
	}
}
