/*
 * Signs a user in with a phone number and password, then loads their profile. The name field
 * suggests names saved in the private "loginFile" preferences, and editing the name refills the
 * password field from the value stored under that name. Login posts to the server as operation
 * 100. The shared handler then stores the returned account fields in AppConfig and requests the
 * profile as operation 200, and only after that reply is saved does logined record the name,
 * return RESULT_OK and close. The forgot and register links both open GetVerificationCodeActivity,
 * each with its own processType.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.ProfileModel;
import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.PageLoadingIndicator;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;
import com.prilavex.uihelper.WebDataRequest;
import com.prilavex.uihelper.WebDataRequestHelper;

import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
	private PageTopBar topbar = null;
	private PageLoadingIndicator loading = null;
	private SharedPreferences sp;
	/**
	 * Holds every key in loginFile except "latestName", and serves as the suggestion list for the
	 * name field.
	 */
	private String[] allUsers;
	private AutoCompleteTextView txtName;
	private EditText txtPassword;
	private String phonenum;
	private String password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		viewDidLoad();
	}
	
	private void viewDidLoad() {
		topbar = (PageTopBar) findViewById(R.id.activityLogin_topbar);
		if (topbar != null) {
			topbar.setPageTopBarClickListener(new PageTopBarClickListener() {
				@Override
				public void topBarLeftButtonClicked() {
					LoginActivity.this.finish();
				}
	
				@Override
				public void topBarHomeButtonClicked() {
				}
	
				@Override
				public void topBarRightButtonClicked() {
				}
			});
		}
		
		loading = (PageLoadingIndicator) findViewById(R.id.activityLogin_loading);
		loading.bringToFront();
		
		// The keys in this file are user names mapped to a stored string, plus one "latestName"
		// entry that holds the last successful login.
		sp=getSharedPreferences("loginFile",Context.MODE_PRIVATE);
		allUsers=new String[sp.getAll().size()];
		// The keys are copied into a HashSet so that "latestName" can be removed without touching
		// the preferences themselves.
		java.util.Set<String> names=new java.util.HashSet<String>(sp.getAll().keySet());
		names.remove("latestName");
		allUsers=names.toArray(new String[0]);
		txtName=(AutoCompleteTextView)findViewById(R.id.activityLogin_txtName);
		// Suggestions appear after a single typed character.
		txtName.setThreshold(1);
		// The field is prefilled with the phone that AppConfig holds from an earlier login. The
		// watcher is added only after this, so this setText does not trigger it.
		txtName.setText(AppConfig.sharedInstance().CurrentPhone);
		txtName.addTextChangedListener(new TextWatcher() {				
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A new adapter over the same fixed allUsers array is built on every keystroke.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(LoginActivity.this,android.R.layout.simple_dropdown_item_1line, allUsers);          
                txtName.setAdapter(adapter);
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}			
			@Override
			public void afterTextChanged(Editable s) {
				// Fills the password with whatever loginFile holds for the typed name, or an empty
				// string for an unknown name. txtPassword is assigned below, before any user edit
				// can fire this callback.
				txtPassword.setText(sp.getString(txtName.getText().toString(), ""));
			}
		});
		txtPassword=(EditText)findViewById(R.id.activityLogin_txtPassword);
		txtPassword.setText(sp.getString(txtName.getText().toString(),""));
		Button btn=(Button)findViewById(R.id.activityLogin_btnLogin);
		btn.setOnClickListener(this);
		btn=(Button)findViewById(R.id.activityLogin_btnRegister);
		btn.setOnClickListener(this);
		TextView txt=(TextView)findViewById(R.id.activityLogin_btnForget);
		txt.setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void finish() {
		super.finish();
	}
	
	public void logined(){
		// only the name is kept, for the suggestions: no password is stored
		sp.edit().putString(phonenum, "").commit();
		// The latest name is stored under its own key, and that key is excluded from the
		// suggestions the next time the screen loads.
		sp.edit().putString("latestName", phonenum).commit();
		// Tells the calling activity that both the login and the profile load succeeded.
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	public void onClick(View v) {
		int id=v.getId();
		// If the name or password is empty, the method returns quietly, before any request is sent
		// or the loading indicator is shown.
		if (id==R.id.activityLogin_btnLogin) {
			phonenum = txtName.getText().toString();
			password = txtPassword.getText().toString();
			if (AppStripHelper.isNullOrEmpty(phonenum) || AppStripHelper.isNullOrEmpty(password)) {
				return;
			}
			
			// The indicator stays visible until the handler receives a reply, and the handler
			// hides it first. Code 100 tags this request as the login step.
			loading.setVisibility(View.VISIBLE);
			// values are quoted and escaped as JSON strings
			WebDataRequest.requestPost(100, handler, "/member/login",
					String.format("{\"name\":%s,\"password\":%s,\"regid\":\"\",\"client\":\"android\"}",
							JSONObject.quote(phonenum), JSONObject.quote(password)));
		}
		// The three ids are checked one by one, and a given view matches at most one of them.
		if(id==R.id.activityLogin_btnForget){
			Intent intent = new Intent(LoginActivity.this, GetVerificationCodeActivity.class);
			intent.putExtra("processType", "forget");
			startActivity(intent);
			overridePendingTransition(R.anim.page_in_from_right, R.anim.page_stay_still);
		}
		if(id==R.id.activityLogin_btnRegister){
			Intent intent = new Intent(LoginActivity.this, GetVerificationCodeActivity.class);
			intent.putExtra("processType", "regist");
			startActivity(intent);
			overridePendingTransition(R.anim.page_in_from_right, R.anim.page_stay_still);
		}
	}
	
	/**
	 * Receives every request reply. msg.arg1 carries the operation code that was passed to
	 * requestPost or requestGet, and the body is in the bundle's "ResponseText" entry.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loading.setVisibility(View.GONE);

			Bundle data = msg.getData();
			String responseText = data.getString("ResponseText");
			// A reply that fails either validation is dropped. The indicator is already hidden by
			// then, so the user can simply press login again.
			if (WebDataRequestHelper.validateJsonResponse(responseText)) {
				try {
					JSONObject json = WebDataRequestHelper.getJsonObject(responseText);
					if (WebDataRequestHelper.validateJsonObject(json)) {
						int operation = msg.arg1;

						// Step one of two: the login reply fills AppConfig's session fields and
						// saves them. The profile request is then chained through this same
						// handler with code 200.
						if (operation == 100) {
							JSONObject detail = json.getJSONObject("Detail");
							AppConfig config = AppConfig.sharedInstance();
							config.CurrentUID = detail.getInt("uid");
							config.CurrentPhone=detail.getString("name");
							config.CurrentDisplayName=detail.getString("display_name");
							config.Token=detail.getString("token");
							config.CurrentEmail=detail.getString("email");
							config.CurrentUserGrade = detail.getInt("grade");
							config.saveToPreference();
							
							WebDataRequest.requestGet(200, LoginActivity.this.handler, "/member/profile/detail");
						}
						
						// Step two: the profile is saved, and only then does logined record the
						// name and close the screen.
						if (operation == 200) {
							ProfileModel model = new ProfileModel();
							model.loadWithJsonObject(json.getJSONObject("Detail"));
							AppConfig.sharedInstance().saveProfile(model);
							
							LoginActivity.this.logined();
						}
					}
				} catch (Exception e) {}
			}

			super.handleMessage(msg);
		}
	};
}
