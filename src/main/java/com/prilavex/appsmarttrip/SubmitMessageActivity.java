/*
 * A form screen that serves three operations chosen by the "operation" string: "FeedBack" sends an
 * email and text, "Booking" books a merchant with a contact, quantity and date, and any other
 * value posts a review of the merchant. viewDidLoad binds only the fields that the current
 * operation uses, and submit reads only those fields. submit checks the input and posts JSON with
 * request code 100, 101 or 102. The shared handler acts on each reply by its code. operation, the
 * merchant id and the chosen date are saved across recreation, and after a restore the merchant is
 * fetched again with code 200.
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.Toast;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.MerchantModel;
import com.prilavex.applogic.RecordModel;
import com.prilavex.applogic.RecordRepository;
import com.prilavex.uihelper.AppStrip;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;
import com.prilavex.uihelper.Session;
import com.prilavex.uihelper.WebDataRequest;
import com.prilavex.uihelper.WebDataRequestHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class SubmitMessageActivity extends Activity {

	private EditText name;//姓名
	private EditText phone;//电话
	private EditText quantity;//预订数量
	private EditText scheduleDate;//消费日期 跳转
	
	/**
	 * The picked consumption date; submit uses this value, not the text of scheduleDate, for the
	 * past-date check and for the request.
	 */
	private Date sDate;
	
	private EditText email;
	
	private EditText content;//内容
	
	/**
	 * Starts as an empty model so that onSaveInstanceState can read MerchantID even when the
	 * session held no merchant.
	 */
	private MerchantModel merchant = new MerchantModel();
	
	private TableLayout contract;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submit_message);
		
		// After recreation the merchant in the session is not read; it is fetched again by id, and
		// the view is only bound when the reply arrives through handler code 200.
		if(savedInstanceState != null)
		{
			this.operation = savedInstanceState.getString("Operation");
			this.sDate = (Date) savedInstanceState.getSerializable("ScheduleDate");
			int merchantId = savedInstanceState.getInt("MerchantId");
			if(merchantId > 0)
			{
				WebDataRequest.requestGet(200, handler, "/merchant/detail?merchant_id="+merchantId);
			}else 
			{
				viewDidLoad();		
			}
			
		}else
		{
			if(Session.getSession().has("Merchant"))
			{
				this.merchant = (MerchantModel) Session.getSession().get("Merchant");
			}
			
			this.operation = getIntent().getStringExtra("operation");
			viewDidLoad();		
		}

	}
	
	/**
	 * operation must be set before this runs, since it is dereferenced without a null check.
	 */
	public void viewDidLoad()
	{
		PageTopBar barView = (PageTopBar) findViewById(R.id.activity_pagetopbar);
		barView.setPageTopBarClickListener(new PageTopBarClickListener() {

			@Override
			public void topBarLeftButtonClicked() {
				finish();
			}

			@Override
			public void topBarRightButtonClicked() {
				submit();
			}

			@Override
			public void topBarHomeButtonClicked() {
				
			}
		});
		
		    
		// In "FeedBack" mode name, phone, quantity and scheduleDate stay null, and in "Booking"
		// mode email stays null; submit branches on the same values, so it never reads the unbound
		// fields.
		if(operation.equalsIgnoreCase("FeedBack"))
		{
			barView.setBarTitle("问题反馈");
			this.email = (EditText) findViewById(R.id.activitySubmit_email);			
			this.email.setVisibility(View.VISIBLE);
		}else if(operation.equalsIgnoreCase("Booking"))
		{
			barView.setBarTitle("预订");
			this.name = (EditText) findViewById(R.id.activitySubmit_realName);
			this.phone = (EditText) findViewById(R.id.activitySubmit_phone);
			this.quantity = (EditText) findViewById(R.id.activitySubmit_quantity);
			this.scheduleDate = (EditText) findViewById(R.id.activitySubmit_scheduleDate);
			this.scheduleDate.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
                    // Id 1 is the only id that onCreateDialog turns into a dialog.
                    showDialog(1);					
				}
				
			});
			
			this.contract = (TableLayout) findViewById(R.id.activitySubmit_Name_Phone);
			this.contract.setVisibility(View.VISIBLE);
			
		}else
		{
			barView.setBarTitle("签到");
		}
		
		this.content = (EditText) findViewById(R.id.activitySubmit_content);
	}
	
	@Override
	public Dialog onCreateDialog(int id)
	{
        Dialog dialog = null;       
        switch(id)
        {        
        case 1:
          // The picker opens on today's date; any id other than 1 falls through, and null is
          // returned.
          final Calendar c = Calendar.getInstance();
          Date cDate = new Date();
          c.setTime(cDate);
          return new  DatePickerDialog(this,new DatePickerDialog.OnDateSetListener(){
                @Override
                public void onDateSet(DatePicker picker, int year, int month, int day) {
                    // sDate is set here and kept with the date text across recreation, so the two
                    // always change together.
                    sDate = AppStripHelper.getDateFromComponents(year, month, day);
                    scheduleDate.setText(AppStripHelper.dateTimeToString(sDate, "yyyy-MM-dd"));
                }              
          }
          ,c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
        }
        return dialog;
    }
 
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
        // Only the id is saved, not the whole merchant; onCreate uses an id above 0 to decide
        // whether to fetch the merchant again.
        outState.putInt("MerchantId", merchant.MerchantID);
        outState.putString("Operation", operation);
        outState.putSerializable("ScheduleDate", sDate);
	}
	
	public void submit(){
		
		if(operation.equalsIgnoreCase("FeedBack"))
		{
			if(AppStripHelper.isNullOrEmpty(content.getText().toString()))
			{
				Toast.makeText(AppStrip.appContext, "说点什么吧！", Toast.LENGTH_SHORT).show();
				return;			
			}
			if(AppStripHelper.isNullOrEmpty(email.getText().toString()))
			{
				Toast.makeText(AppStrip.appContext, "请填写邮箱！", Toast.LENGTH_SHORT).show();
				return;			
			}
			// JSONObject.quote adds the quotes and escapes the user's text, so characters such as
			// " or a newline cannot break the JSON body.
			String jsonbody = String.format("{\"email\":%s,\"remark\":%s}", 
					JSONObject.quote(email.getText().toString()), JSONObject.quote(content.getText().toString()));
			WebDataRequest.requestPost(100, handler, "/member/feedback", jsonbody);
			
		}else if(operation.equalsIgnoreCase("Booking")){
			if(AppStripHelper.isNullOrEmpty(phone.getText().toString()))
			{
				Toast.makeText(AppStrip.appContext, "请填写联系方式！", Toast.LENGTH_SHORT).show();
				return;			
			}
			
			if(AppStripHelper.isNullOrEmpty(name.getText().toString()))
			{
				Toast.makeText(AppStrip.appContext, "请填写姓名！", Toast.LENGTH_SHORT).show();
				return;			
			}
			
			// An empty field becomes 0 and is rejected below, the same as a typed 0; text that is
			// not a number makes parseInt throw NumberFormatException, and this method does not
			// catch it.
			String qts = quantity.getText().toString();
			int qty = 0;
			
			if(AppStripHelper.isNullOrEmpty(qts))
			{
				qty = 0;							
			}else
			{
				qty = Integer.parseInt(qts);
			}
			
			if(qty == 0)
			{
				Toast.makeText(AppStrip.appContext, "请填写正确数量！", Toast.LENGTH_SHORT).show();
				return;			
			}
			
			if(AppStripHelper.isNullOrEmpty(scheduleDate.getText().toString()))
			{
				Toast.makeText(AppStrip.appContext, "请选择消费日期！", Toast.LENGTH_SHORT).show();
				return;			
			}
			
			Date now = new Date();
			// Today is rebuilt from its year, month and day with the same helper that builds
			// sDate, so a date picked for today gives an equal value and is accepted.
			double nowDouble = AppStripHelper.getDoubleFromDateTime(AppStripHelper.getDateFromComponents(
					AppStripHelper.getDateYear(now), AppStripHelper.getDateMonth(now), AppStripHelper.getDateDay(now)));
			double scheduleDateDouble = AppStripHelper.getDoubleFromDateTime(sDate);
			
			// Rejects a consumption date before today, comparing the helper's double forms of
			// both dates.
			if(scheduleDateDouble < nowDouble)
			{
				Toast.makeText(AppStrip.appContext, "消费日期不能小于当前日期！", Toast.LENGTH_SHORT).show();
				return;			
			}
			
			// Locale.US makes %f always print a dot as the decimal sign, whatever the locale of
			// the device.
			String jsonbody = String.format(Locale.US,
					"{\"target_type\":1,\"target_id\":%d,\"scheduled_date\":%f,\"quantity\":%d,\"contact_phone\":%s,\"contact_name\":%s,\"remark\":%s}", 
					merchant.MerchantID, AppStripHelper.getDoubleFromDateTime(sDate), qty, 
					JSONObject.quote(phone.getText().toString()),JSONObject.quote(name.getText().toString()),JSONObject.quote(content.getText().toString()));
					
			WebDataRequest.requestPost(101, handler, "/reservation/add", jsonbody);
			
		}else
		{
			// In the review branch there is no check, so an empty remark is still sent.
			String jsonbody = String.format(
					"{\"target_type\":1,\"target_id\":%d,\"review_type\":0,\"review_grade\":0,\"remark\":%s}", 
					merchant.MerchantID, JSONObject.quote(content.getText().toString()));
			WebDataRequest.requestPost(102, handler, "/review/add", jsonbody);
		}
		
	}
	
	@Override
	protected void onResume() {	
		super.onResume();
		
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// msg.arg1 holds the request code given to WebDataRequest, and this selects the branch
			// below.
			String responseText = msg.getData().getString("ResponseText");
	    	
			if(WebDataRequestHelper.validateJsonResponse(responseText))
			{

			    try {
					JSONObject json = WebDataRequestHelper.getJsonObject(responseText);
					if(WebDataRequestHelper.validateJsonObject(json))
					{
						// The server's Message is shown for every code before the code-specific
						// handling.
						Toast.makeText(AppStrip.appContext, json.getString("Message"), Toast.LENGTH_SHORT).show();

						switch(msg.arg1){
						
						case 100:
							//反馈
							if(json.getBoolean("Detail"))
							{
								finish();
							}
							break;
							
						case 101:
							//预订
							if(json.getBoolean("Detail"))
							{
								finish();
							}
							break;
						case 102:
							//点评
                            if(json.getBoolean("Detail"))
                            {
                            	// A successful review is also stored locally through
                            	// RecordRepository, with the merchant name as title and the
                            	// merchant id as key, before the screen closes.
                            	RecordModel rm = new RecordModel();
            					rm.initRecord();
            					rm.RecordType = 0;
            					rm.RecordTitle = merchant.MerchantName;
            					rm.RecordFor = 1;
            					rm.RecordForKey = merchant.MerchantID;
            					rm.Remark = content.getText().toString();
            					RecordRepository.UpdateRecord(rm);
            					finish();
                            }else
                            {
                            	// When Detail is false, the merchant is reloaded from the reply
                            	// and the form is bound again instead of closing.
                            	merchant.loadWithJsonObject(json);
    							viewDidLoad();	
                            }
                            break;
  
						case 200:

							merchant.loadWithJsonObject(json);
							viewDidLoad();	
							break;

						}

					}else
					{
						// When the parsed object fails the helper's check, the login screen is
						// opened and this activity stays open underneath it.
						Intent intent = new Intent(SubmitMessageActivity.this, LoginActivity.class);
						startActivity(intent);
					}
					
				} catch (Exception e) {
					
				}

			}
			
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void finish() {
		// Every close, whether from the top bar back button or from a successful submit, uses the
		// slide-out-to-right animation.
		super.finish();
		overridePendingTransition(R.anim.page_stay_still, R.anim.page_out_to_right);
	}
	
	/**
	 * Set in onCreate from the intent extra "operation", or from the saved "Operation" on
	 * recreation.
	 */
	private String operation;
	

}
