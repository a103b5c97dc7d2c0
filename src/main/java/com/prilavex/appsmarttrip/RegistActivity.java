/*
 * Signs up a new member for the phone number passed in the "phoneNum" extra. The user enters a
 * validation code, the password twice, a nickname, an email, a gender and a birthday, and the
 * register button posts them to the server. onCreate reads the extra and sets the layout before
 * doRegist wires the listeners, which share only the text boxes and the birth and gender fields. A
 * successful reply and the top bar's right button both go to doCancel, which returns to
 * LoginActivity.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.prilavex.AST_Taojing.R;
import com.prilavex.uihelper.AppStrip;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;
import com.prilavex.uihelper.WebDataRequest;
import com.prilavex.uihelper.WebDataRequestHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class RegistActivity extends Activity {
	
	private EditText	txtBirth;
	private EditText    txtCode;
	private EditText    txtPasswd;
	private EditText    txtRepass;
	private EditText    txtNickname;
	private EditText    txtEmail;
	
	/**
	 * Birthday as the double that getDoubleFromDateTime produces. It stays 0 when no date is
	 * picked, and the request then sends 0.000000.
	 */
	private double		birth = 0;
	/**
	 * 0 for male and 1 for female; stays 0 if the radio group is never changed.
	 */
	private int         gender = 0;
	
	private String      phoneNum;
	
	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Intent intent = this.getIntent();
		// The phone number comes only from the launching intent and is sent quoted in the register
		// request.
		this.phoneNum = intent.getStringExtra("phoneNum");
		
		this.setContentView(R.layout.activity_set_register);
		// Runs after setContentView because doRegist looks up the views of that layout.
		this.doRegist();
	}

	public void doRegist()
	{
		PageTopBar bar = (PageTopBar)this.findViewById(R.id.activitySetting_regist_topbar);
		bar.setBarTitle(this.getString(R.string.action_register));
		bar.setPageTopBarClickListener(new PageTopBarClickListener() {

			@Override
			public void topBarLeftButtonClicked() {
				RegistActivity.this.finish();
			}

			@Override
			public void topBarRightButtonClicked() {
				RegistActivity.this.doCancel();
			}

			@Override
			public void topBarHomeButtonClicked() {

			}
		});
		this.txtCode = (EditText) this.findViewById(R.id.activitySetting_regist_code);
		this.txtPasswd = (EditText) this.findViewById(R.id.activitySetting_regist_passwd);
		this.txtRepass = (EditText) this.findViewById(R.id.activitySetting_regist_repass);
		
		this.txtNickname = (EditText) this.findViewById(R.id.activitySetting_regist_nickname);
		this.txtEmail = (EditText) this.findViewById(R.id.activitySetting_regist_email);
		this.txtBirth = (EditText) this.findViewById(R.id.activitySetting_regist_birthday);
		this.txtBirth.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RegistActivity.this.showDialog(DIALOG_BIRTH);
				
			}
		});
		
		
		RadioGroup group = (RadioGroup) this.findViewById(R.id.radioGroup);
	    group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than R.id.female counts as male.
				RegistActivity.this.gender = 0;// Male
				if(checkedId == R.id.female)
				{
					RegistActivity.this.gender = 1;
				}
			}
		});
	    
		Button regist = (Button) this.findViewById(R.id.activitySetting_regist_regist);
		regist.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String code = RegistActivity.this.txtCode.getText().toString();
				String passwd = RegistActivity.this.txtPasswd.getText().toString();
				String repass = RegistActivity.this.txtRepass.getText().toString();
				String nickname = RegistActivity.this.txtNickname.getText().toString();
				String email = RegistActivity.this.txtEmail.getText().toString();
				
				
				// Only the two password boxes are compared; every other field is sent as typed,
				// even when empty.
				if(passwd.equals(repass))
				{
					// Locale.US keeps a dot decimal in %f, and quote escapes each string. gender
					// goes out as a bare number, and client_name is always the text android.
					String jsonString = String
					.format(Locale.US, "{\"phone_number\":%s,\"validation_code\":%s,\"password\":%s,\"display_name\":%s,\"email\":%s,\"gender\":%d,\"birth_day\":%f,\"client_name\":\"%s\"}",
							JSONObject.quote(RegistActivity.this.phoneNum), JSONObject.quote(code), JSONObject.quote(passwd),
							JSONObject.quote(nickname), JSONObject.quote(email), RegistActivity.this.gender, RegistActivity.this.birth, "android");
					
					// Message code 100 is the only one the handler acts on.
					WebDataRequest.requestPost(100, RegistActivity.this.handler, "/member/register", jsonString);
				}
				else
				{
					// Shown when the two passwords differ; nothing is sent.
					Toast.makeText(AppStrip.appContext, RegistActivity.this.getResources().getString(R.string.long_text7), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
/**
 * With FLAG_ACTIVITY_CLEAR_TOP, a LoginActivity already in the task is brought forward and the
 * activities above it, this one included, are closed. Otherwise a new LoginActivity starts on top.
 */
public void doCancel()
{
	Intent intent = new Intent(this, LoginActivity.class);
	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	
	startActivity(intent);
	this.overridePendingTransition(R.anim.page_stay_still, R.anim.page_out_to_right);
}
	
	/* Start for Dialog */
	//生日
	private static final int DIALOG_BIRTH = 0;
	
	@Override
	public Dialog onCreateDialog(int id)	{
		
		switch(id)
		{
		case DIALOG_BIRTH:  
		    final Calendar calendar=Calendar.getInstance();
		    // The picker opens at today's date the first time it is shown; showDialog reuses the
		    // same dialog afterwards.
		    calendar.setTime(new Date());
		    DatePickerDialog dateDialog=new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
		              
		        @Override
		        public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
		        	// The label and birth are set from the same Date, so the date shown and the
		        	// value sent agree.
		        	Date date = AppStripHelper.getDateFromComponents(year, monthOfYear, dayOfMonth);
		            RegistActivity.this.txtBirth.setText(AppStripHelper.dateTimeToString(date, "yyyy-MM-dd"));
		            RegistActivity.this.birth = AppStripHelper.getDoubleFromDateTime(date);
		        }
		      }, 
		      calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
		    
		    return dateDialog; 
		default:
			return null;
		}
		
	}
	/* End for Dialog */
	/*-----end------*/
	
	
	/*------ start inner class ---*/
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String response = data.getString("ResponseText");
			
			// An unreadable reply, a reply that fails validateJsonObject, and any exception all
			// end without any message to the user.
			if(WebDataRequestHelper.validateJsonResponse(response) == true)
			{
				try {

					JSONObject result = WebDataRequestHelper.getJsonObject(response);
					
					if(WebDataRequestHelper.validateJsonObject(result) == false)
					{
						return;
					}
					else if(msg.arg1 == 100)
					{
						// Navigation happens before the toast reads "Message". If that key is
						// missing, the screen still leaves, and the exception is swallowed below
						// with no toast.
						RegistActivity.this.doCancel();
						Toast.makeText(AppStrip.appContext, result.getString("Message"), Toast.LENGTH_LONG).show();
					}
					
				} catch (Exception e) {
					
				}
			}
			super.handleMessage(msg);
		};
	};
	/*------ end inner class ---*/
}
