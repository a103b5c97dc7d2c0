/*
 * Lets the user write and post a review of a merchant (Type 1, the default) or a resident (any
 * other Type), whose model comes from the Session. A radio group sets reviewGrade, and a button
 * opens a dialog of stock phrases for that grade that can fill the text box. The top bar's right
 * button posts the review as JSON to /review/add and stays disabled until the handler gets a
 * reply. When the reply's Detail is true, the handler shows the server message, puts the new
 * review at the front of the target's latest three and bumps its counts, returns RESULT_OK and
 * finishes. A reply that fails object validation opens the login page instead.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.MerchantModel;
import com.prilavex.applogic.RecordModel;
import com.prilavex.applogic.ResidentModel;
import com.prilavex.applogic.ReviewModel;
import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.AppStrip;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;
import com.prilavex.uihelper.Session;
import com.prilavex.uihelper.WebDataRequest;
import com.prilavex.uihelper.WebDataRequestHelper;

import java.util.Date;

import org.json.JSONObject;

public class CommentActivity extends Activity {
	//顶部
	private PageTopBar topbar;
	private RadioGroup radioGroup;
	private EditText content;
	/**
	 * Sent as review_grade and also used as the id of the stock-phrase dialog.
	 */
	private int reviewGrade = 3; //评论等级:3好评，2中评，1差评
	
	//加入默认评论相关
	private int index = 0;
	/**
	 * onCreateDialog sets this to the phrase array of the grade whose dialog it is building; it
	 * starts as the good-review array.
	 */
	private int rid = R.array.nice;
	
	/**
	 * Placeholder until viewDidLoad reads the Session; only the model that matches type is
	 * replaced and later updated.
	 */
	private MerchantModel merchant = new MerchantModel();
	private ResidentModel resident = new ResidentModel();
	/**
	 * 1 targets a merchant and anything else a resident; sent as target_type.
	 */
	private int type = 1;
	
	/**
	 * Id of the reviewed merchant or resident service, sent as target_id and stored on the local
	 * review.
	 */
	private int targetId = 0;
	
	public CommentActivity(){
		
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		
		//初始化页面数据
		viewDidLoad();
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	
	@Override
	public void finish() {
	    super.finish();
	    overridePendingTransition(R.anim.page_stay_still, R.anim.page_out_to_right);
	}
	
	//页面初始化
	public void viewDidLoad(){
		//页眉
		topbar = (PageTopBar)findViewById(R.id.activity_pagetopbar);
		if(topbar!=null){
			
			topbar.setPageTopBarClickListener(new PageTopBarClickListener() {
				@Override
				public void topBarLeftButtonClicked() {
					CommentActivity.this.finish();
				}
				@Override
				public void topBarHomeButtonClicked() {
					AppStripHelper.goHome(CommentActivity.this, true);
				}
				@Override
				public void topBarRightButtonClicked() {
					// Empty text is refused with a prompt, and nothing is sent.
					if (AppStripHelper.isNullOrEmpty(content.getText().toString())) {
						Toast.makeText(AppStrip.appContext, "说点什么吧！", Toast.LENGTH_SHORT).show();
					}
					else {
						// Disabled so a second tap cannot post the same review while the request
						// is pending; the handler enables it again on any reply.
						topbar.setRightButtonEnable(false);
						
						// JSONObject.quote adds the surrounding quotes and escapes the text, which
						// is why %s has none of its own: the text a"b becomes "a\"b". The other
						// fields are plain ints, for example target 12, type 1, grade 3.
						String body = String.format(
								"{\"review_type\":1,\"target_id\":%d,\"target_type\":%d,\"review_grade\":%d,\"remark\":%s}",
								targetId,
								type,
								reviewGrade,
								JSONObject.quote(content.getText().toString())
							);
						
						// Code 100 is the value the handler matches in msg.arg1.
						WebDataRequest.requestPost(100, handler, "/review/add", body);
					}
				}
			});			
		}
		
        // Defaults to 1, so a missing extra means a merchant review.
        this.type = this.getIntent().getIntExtra("Type",1);
        
        if(this.type==1){
        	
        	// The Session must hold a "Merchant" here, or a "Resident" for other types, before
        	// this page opens; its id becomes targetId and its name the title.
        	merchant = (MerchantModel)Session.getSession().get("Merchant");
        	targetId = merchant.MerchantID;
        	
        	topbar.setBarTitle(merchant.MerchantName);
	        
        }
        else{
        	
        	resident = (ResidentModel)Session.getSession().get("Resident");
        	targetId = resident.ServiceId;
        	
        	topbar.setBarTitle("当地人" + "/" + resident.ServiceName);
        }
        
        radioGroup = (RadioGroup)this.findViewById(R.id.radioGroup);
        content = (EditText)this.findViewById(R.id.comment_content);
        
        radioGroup.setOnCheckedChangeListener(new  RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				//获取用户选择的评论等级
				
				reviewGrade = 3;
				// Any checked id other than the medium and bad buttons leaves the grade at 3.
				if(checkedId == R.id.mediumCommends){ reviewGrade = 2; }
				if(checkedId == R.id.badCommends){ reviewGrade = 1; }
			}
		});
		
        //加入默认评论
        Button default_comment = (Button)this.findViewById(R.id.default_comment);
        default_comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset to match the dialog's preselected item 0, so pressing OK without a choice
				// takes the first phrase.
				index = 0;
				// The grade (1 to 3) doubles as the dialog id. The grade's dialog is built again by
				// onCreateDialog on every tap, so it opens with item 0 checked.
				removeDialog(reviewGrade);
				showDialog(reviewGrade);//好评，中评，差评            
			}
		});
	}
	
	//MARK:选择默认语句
	/*
	 * 选择默认语句
	 * 按评论等级生成不同的对话框实例
	 */
	@Override  
    public Dialog onCreateDialog(int id) {  
        AlertDialog.Builder builder = new AlertDialog.Builder(this);  
        builder.setTitle("添加默认好评");
        // Reset to the good-review array first because rid still holds the array of the last
        // dialog built.
        rid = R.array.nice;
        if(id == 2){ //评论等级
        	builder.setTitle("添加默认中评");
            rid = R.array.medium;
        }
        if(id == 1){ //评论等级
        	builder.setTitle("添加默认差评");
            rid = R.array.bad;
        }
        //对话框会被缓存，按创建时的语句数组取值
        final int itemsId = rid;
        
        // Item 0 starts checked; each tap only records its index, and the text box changes only on
        // OK.
        builder.setSingleChoiceItems(rid, 0, new DialogInterface.OnClickListener() {                
                    public void onClick(DialogInterface dialog, int which) {
                            index = which;                                                         
                    }                                            
            }); 
        	builder.setPositiveButton("确定",                                      
                        new DialogInterface.OnClickListener() {            
                                public void onClick(DialogInterface dialog, int which) {
                                        // Replaces, rather than appends to, what the user typed;
                                        // the index is the last item tapped since the dialog
                                        // opened.
                                        content.setText(getResources().getStringArray(itemsId)[index]);//设置内容
                                }
                        } );
        return builder.create();  
    }
	
    //MARK:请求回调
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {        	
        	String rt = msg.getData().getString("ResponseText");
        			
        	// Enabled again on every reply, failed ones included, so the user can retry.
        	topbar.setRightButtonEnable(true);
        	
            //验证响应
            if(WebDataRequestHelper.validateJsonResponse(rt)){
            	// Any exception while reading the reply is swallowed, and the page stays open with
            	// the button already enabled.
            	try{
                    JSONObject jsonObject =  WebDataRequestHelper.getJsonObject(rt);
                    if(WebDataRequestHelper.validateJsonObject(jsonObject)){                    	
                    	if(msg.arg1==100){
                    		//加入
                    		boolean added = jsonObject.getBoolean("Detail");
                    		if(added){
                    			//提示
                    			String message = jsonObject.getString("Message");
                    			Toast.makeText(AppStrip.appContext, message, Toast.LENGTH_SHORT).show();
                    			
                    			//清除记录数据
                    			RecordModel record = new RecordModel();
                    			record.initRecord();
                    			
                    			//将点评信息添加到本地对象，返回后页面需要刷新显示
                    			ReviewModel review = new ReviewModel();
                    			review.TargetID = targetId;
                    			review.Remark = content.getText().toString();
                    			review.ReviewDate = AppStripHelper.getDoubleFromDateTime(new Date());
                    			review.ReviewerName = AppConfig.sharedInstance().CurrentDisplayName;
                    			review.ReviewGrade = reviewGrade;
                    			
                    			//商家
                    			if(type==1){
                    				// Keeps the latest reviews newest first and drops the last one
                    				// only when there are exactly three: [A,B,C] becomes
                    				// [new,A,B].
                    				if(merchant.LatestReview.size()==3){
                        				merchant.LatestReview.remove(2);
                        			}
                        			merchant.LatestReview.add(0, review);
                        			// Only a good review (grade 3) raises ReviewStrongCount;
                        			// ReviewCount rises for every grade.
                        			if(reviewGrade==3){
                        				merchant.ReviewStrongCount ++;
                        			}
                        			merchant.ReviewCount ++;
                    			}
                    			else{
                    				if(resident.LastestReview.size()==3){
                        				resident.LastestReview.remove(2);
                        			}
                    				resident.LastestReview.add(0, review);
                    				// Residents keep only a total count, with no separate
                    				// good-review count.
                    				resident.Review_Count ++;
                    			}
                    			
                    			//返回结果给上一页
                    			CommentActivity.this.setResult(RESULT_OK);
                    			
                    			//结束当前页
                    			CommentActivity.this.finish();
                    		}
                    	}
                    }
                    else{
                    	//跳转到登录窗口
                		Intent intent = new Intent(CommentActivity.this, LoginActivity.class);
        				// Reached when the reply parses but fails validateJsonObject; this page is
        				// not finished, so it stays beneath the login page.
        				CommentActivity.this.startActivity(intent);
                    }
            	}
            	catch(Exception ex){
            	}
            }
        	
        	super.handleMessage(msg);
    	}
    };
}
