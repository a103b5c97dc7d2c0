/*
 * Shows a paged, pull-to-refresh list of bulletins of one type, taken from the intent extra "Type"
 * or from saved state. The list view, the adapter and the network handler all share bulletinList.
 * The refresh listeners reset or advance listPageIndex and call loadData, which sends a GET tagged
 * 100. The handler then appends the parsed "Detail" items and notifies the adapter. The first load
 * starts in doLoad, which puts the list into its refreshing state after a delay, and tapping a row
 * puts its model in the Session under "Bulletin" and opens BulletinDetailActivity.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.BulletinModel;
import com.prilavex.uihelper.AppStripHelper;
import com.prilavex.uihelper.PageTopBar;
import com.prilavex.uihelper.PageTopBarClickListener;
import com.prilavex.uihelper.Session;
import com.prilavex.uihelper.WebDataRequest;
import com.prilavex.uihelper.WebDataRequestHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BulletinListActivity extends Activity {
	/**
	 * Also handed to the adapter and to the request query; a value other than these four gets no
	 * bar title.
	 */
	private int bulletinType; //通告列表类型：0本地攻略，1线路，2节事活动，5官方动态
	
	private PullToRefreshListView myListView;
	private BulletinListAdapter adapter;
	/**
	 * Zero-based page that loadData requests; only the two refresh listeners change it.
	 */
	private int listPageIndex = 0;
	private int listPageSize = 10;
	/**
	 * The adapter holds this same list object, so appending here and calling notifyDataSetChanged
	 * is all a row update needs.
	 */
	private ArrayList<BulletinModel> bulletinList = new ArrayList<BulletinModel>();
	
	public BulletinListActivity(){
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bulletin_list);
		
		//初始值
		if (savedInstanceState != null) {
			// Saved state takes precedence over the intent extra; only the type is kept, so the
			// list is fetched again.
			bulletinType = savedInstanceState.getInt("BulletinType");
		}
		else{
			bulletinType=this.getIntent().getIntExtra("Type",0);
		}
		
		//初始化页面数据
		viewDidLoad();		
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		//记住状态信息
		outState.putInt("BulletinType", bulletinType);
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
			//设置单击按扭事件
			barBuilder.setPageTopBarClickListener(new PageTopBarClickListener() {
				@Override
				public void topBarLeftButtonClicked() {
					BulletinListActivity.this.finish();
				}
				@Override
				public void topBarHomeButtonClicked() {
					AppStripHelper.goHome(BulletinListActivity.this, true);
				}
				@Override
				public void topBarRightButtonClicked() {
					
				}
			});
		}
		
		this.myListView=(PullToRefreshListView)this.findViewById(R.id.bulletin_listView);
		// BOTH allows pull-down, which reloads from page 0, and pull-up, which fetches the next
		// page.
		this.myListView.setMode(PullToRefreshBase.Mode.BOTH);
		
		ListView actualListView = this.myListView.getRefreshableView();
        
		// Types 0 and 5 use the adapter's image-card layout, so their divider lines are hidden.
		if(this.bulletinType==0){
        	barBuilder.setBarTitle("本地攻略");
        	actualListView.setDividerHeight(0);
        }
        else if(this.bulletinType==1){
        	barBuilder.setBarTitle("线路");
        }
        else if(this.bulletinType==2){
        	barBuilder.setBarTitle("节事活动");
        }
        else if(this.bulletinType==5){
        	barBuilder.setBarTitle("官方动态");
        	actualListView.setDividerHeight(0);
        }
        
        this.adapter=new BulletinListAdapter(this,  this.bulletinList);
        // The adapter picks its row layout from type, so this must be set before the list asks for
        // any view.
        this.adapter.type = this.bulletinType;
        actualListView.setAdapter(this.adapter);
        
        //单击事件监听
        actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//列表单击
				int i = position -1;
				if(i<BulletinListActivity.this.bulletinList.size()){
					BulletinModel model = BulletinListActivity.this.bulletinList.get(i);
					Session.getSession().put("Bulletin", model);
					Intent intent = new Intent(BulletinListActivity.this, BulletinDetailActivity.class);
					BulletinListActivity.this.startActivity(intent);
				}
			}
		});
        

        // Set a listener to be invoked when the list should be refreshed.
        myListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
        	
        	@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Do work to refresh the list here.
				listPageIndex = 0;
				// Clearing before the request makes the reloaded first page replace the old rows
				// instead of landing after them.
				bulletinList.clear();
				adapter.notifyDataSetChanged();
				loadData();
			}
        	
        	@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Do work to refresh the list here.
				listPageIndex = (bulletinList.size() + listPageSize - 1) / listPageSize;
				loadData();
			}
		});
        
        //准备就绪，加载数据
        //第一次需要加载，后面就不需要执行了
	    this.doLoad();
	}
	
	//加载数据
	private void loadData(){
		// last_item_id is always 0, so paging rests only on page_index; for type 1 and page 2 the
		// path is /bulletin/search?type=1&page_size=10&page_index=2&last_item_id=0.
		String action = String.format("/bulletin/search?type=%d&page_size=%d&page_index=%d&last_item_id=%d", this.bulletinType, this.listPageSize, this.listPageIndex, 0);
		// The handler only parses replies whose arg1 is 100, this request's code.
		WebDataRequest.requestGet(100, this.handler, action);
		
	}
	
	private void doLoad(){
		//PullToRefreshListView 必须出现在视图，才能控制刷新
        final Handler listHandler = new Handler();
        // Delayed by 500 ms because the refreshing state can only be set once the list is on
        // screen; loadData itself is only reached through the refresh listeners.
        listHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	myListView.setRefreshing(true);
            }
        }, 500);
	}
	
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	String rt = msg.getData().getString("ResponseText");
        	
        	//Complete
        	if(BulletinListActivity.this.myListView.isRefreshing()){
        		BulletinListActivity.this.myListView.onRefreshComplete();
        	}
			
            //验证响应
            if(WebDataRequestHelper.validateJsonResponse(rt)){
            	// Any exception while parsing is swallowed; items appended before it stay in the
            	// list, but the adapter is not notified.
            	try{
                    JSONObject jsonObject =  WebDataRequestHelper.getJsonObject(rt);
                    if(WebDataRequestHelper.validateJsonObject(jsonObject)){
                    	int method = msg.arg1;
                    	
                    	if(method==100){
                    		//资源列表
                    		JSONArray list = jsonObject.getJSONArray("Detail");
                    		for(int i=0;i<list.length();i++){
                    			BulletinModel b = new BulletinModel();
                    			b.loadWithJsonObject(list.getJSONObject(i));
                    			// Items are appended, so a pull-up page lands after the rows
                    			// already shown.
                    			bulletinList.add(b);
                    		}
                    		adapter.notifyDataSetChanged();
                    	}
                    }
            	}
            	catch(Exception ex){
            	}
            }
        	
        	super.handleMessage(msg);
    	}
    };
	
    
	
}
