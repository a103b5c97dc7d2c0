/*
 * Shows the reviews of one target: a merchant for Type 1, a resident for Type 2, or otherwise the
 * user's own reviews under a fixed title with target id 1. viewDidLoad requests the whole list
 * once, and the handler appends the parsed reviews to commentList and calls loadData. Four tabs
 * built from tags set reviewGrade to 0 for all, 3 for good, 2 for medium or 1 for bad. Each tap
 * calls loadData again, which rebuilds the rows from commentList without a new request.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.MerchantModel;
import com.prilavex.applogic.ResidentModel;
import com.prilavex.applogic.ReviewModel;
import com.prilavex.applogic.TagModel;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.NavToolView;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;
import com.prilavex.uihelper.Session;
import com.prilavex.uihelper.WebDataRequest;
import com.prilavex.uihelper.WebDataRequestHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentListActivity extends Activity {
	
	private int targetType;
	private int targetId;
	private String title;
	/**
	 * Filled once by the handler; filtering never removes entries from it.
	 */
	private ArrayList<ReviewModel> commentList = new ArrayList<ReviewModel>();
	/**
	 * Container that loadData empties and refills on every call.
	 */
	private LinearLayout reviewLayer;

	//评价类型：默认为全部
	private int reviewGrade = 0;
	
	public CommentListActivity(){
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_list);
		
		//Type：点评对象类型, 1:商家，2:当地人
		this.targetType = this.getIntent().getIntExtra("Type",1);

		// Types 1 and 2 need the matching "Merchant" or "Resident" model in the Session.
		if( this.targetType ==1 ){
			
			MerchantModel merchant = (MerchantModel)Session.getSession().get("Merchant");
			this.title = merchant.MerchantName;
			this.targetId = merchant.MerchantID;
		}
		else if( this.targetType ==2 ){
			ResidentModel resident = (ResidentModel)Session.getSession().get("Resident");
			this.title = "当地人/" + resident.ServiceName;
			this.targetId = resident.ServiceId;
		}
		else{
			this.title = "我的点评";
			this.targetId = 1;
		}
		
	        //初始化页面数据
		this.viewDidLoad();
		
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
		PageTopBar barBuilder = (PageTopBar)findViewById(R.id.activity_pagetopbar);
		if(barBuilder!=null){
			
			barBuilder.setPageTopBarClickListener(new PageTopBarClickListener() {
				@Override
				public void topBarLeftButtonClicked() {
					CommentListActivity.this.finish();
				}
				@Override
				public void topBarHomeButtonClicked() {
					AppStripHelper.goHome(CommentListActivity.this, true);
				}
				@Override
				public void topBarRightButtonClicked() {
				}
			});
		}
		barBuilder.setBarTitle(this.title);
		
		//向服务端请求数据
		String action = String.format("/review/comment/list?review_type=1&target_type=%d&target_id=%d", this.targetType, this.targetId);
		WebDataRequest.requestGet(100, handler, action);
		
		//写入总评价内容               
        reviewLayer = (LinearLayout)this.findViewById(R.id.comments_listView);
        
        //评论类型栏目
		TagModel tag1 = new TagModel();
		tag1.TagName = "全部";
		tag1.TagLevel = 0; 
		// tags is a field initialized at construction, so it already exists here even though it is
		// declared further down.
		this.tags.add(tag1);

		TagModel tag2 = new TagModel();
		tag2.TagName = "好评";
		tag2.TagLevel = 3; 
		this.tags.add(tag2);

		TagModel tag3 = new TagModel();
		tag3.TagName = "中评";
		tag3.TagLevel = 2; 
		this.tags.add(tag3);

		TagModel tag4 = new TagModel();
		tag4.TagName = "差评";
		tag4.TagLevel = 1; 
		this.tags.add(tag4);
		
        NavToolView tool = (NavToolView)this.findViewById(R.id.sectionType);
        // Tabs follow the list order, so tab index 1 maps to tags.get(1), whose TagLevel is 3.
        tool.buildWithTags(tags);
        
        //设置监听事件
        tool.setNavToolClickListener(new NavToolView.NavToolClickListener() {
			@Override
			public void tagClicked(int index) {
				//按评价等级筛选显示
				TagModel tag = tags.get(index);
				// TagLevel goes straight into reviewGrade, so each tag's level must equal the
				// ReviewModel grade it filters for.
				reviewGrade = tag.TagLevel;
				loadData();
			}
		});
	}
	

	private ArrayList<TagModel> tags = new ArrayList<TagModel>(); //评论类型栏目
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	String rt = msg.getData().getString("ResponseText");
        			
            //验证响应
            if(WebDataRequestHelper.validateJsonResponse(rt)){
            	// Parsing errors are swallowed; reviews appended before the error stay in
            	// commentList but show only after the next tab tap.
            	try{
                    JSONObject jsonObject =  WebDataRequestHelper.getJsonObject(rt);
                    if(WebDataRequestHelper.validateJsonObject(jsonObject)){
                    	
                    	if(msg.arg1==100){
                    		//资源列表
                    		JSONArray list = jsonObject.getJSONArray("Detail");
                    		
                    		for(int i=0;i<list.length();i++){
                    			ReviewModel review = new ReviewModel();
                    			review.loadWithJsonObject(list.getJSONObject(i));
                    			commentList.add(review);
                    		}
                    		
                    		// Renders with the current filter, so a tab picked before the reply
                    		// arrived still applies.
                    		loadData();
                    	}
                    }
            	}
            	catch(Exception ex){
            	}
            }
        	
        	super.handleMessage(msg);
    	}
    };
    
	public void loadData() {
		//清除原来的评论信息
		reviewLayer.removeAllViews();
		
		if(commentList.size()>0){
			//加载网络评论数据
            LayoutInflater mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            for (int i = 0; i < commentList.size(); i++) {
            	
        		ReviewModel comment = commentList.get(i);
        		// Grade 0 matches every review. With grades [3,2,2] and filter 2, two items are
        		// shown, each after its own divider row, giving four child views.
        		if(this.reviewGrade==0 || comment.ReviewGrade==this.reviewGrade){
        			//使用addView增量加载
                	TableRow mRow = new TableRow(this);
                	// Each shown review gets a row painted with the divider drawable just above
                	// it.
                	mRow.setBackgroundResource(R.drawable.detail_divider_line);
                	reviewLayer.addView(mRow);
                	
                	TableLayout mTableLayout = (TableLayout)mInflater.inflate(R.layout.public_comment_list_item, null);
                	
                	TextView tv1 = (TextView)mTableLayout.findViewById(R.id.commentItem_content);
                	tv1.setText(comment.Remark);
                	TextView tv2 = (TextView)mTableLayout.findViewById(R.id.commentItem_user);
                	tv2.setText(comment.ReviewerName);
                	TextView tv3 = (TextView)mTableLayout.findViewById(R.id.commentItem_date);
                	// ReviewDate is stored as a double and printed as year-month-day.
                	tv3.setText(AppStripHelper.doubleTimeToString(comment.ReviewDate, "yyyy-MM-dd"));
                	
                	reviewLayer.addView(mTableLayout);
        		}
            }
        }         
	}
}
