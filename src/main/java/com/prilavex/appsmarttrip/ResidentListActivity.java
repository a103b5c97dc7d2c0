/*
 * Shows a two-tab paged list of residents, where each tab is a pull-to-refresh list whose tag
 * level picks the search type sent to the server. Both tabs share one residentList and one
 * ResidentListAdapter, so switching tabs clears the list and reloads it for the new tab. Loading
 * goes through doLoad, which triggers a pull-down refresh; that refresh resets paging and calls
 * requestData, and pulling up fetches the next page. Replies arrive on the handler, which ends
 * every tab's refresh state and appends parsed rows only when the reply's tag still matches the
 * current tab. Tapping a row hands it to the detail screen through Session, and an OK result
 * writes the returned row back at the same index.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.ResidentModel;
import com.prilavex.applogic.TagModel;
import com.prilavex.uihelper.AppConfig;
import com.prilavex.uihelper.NavToolView;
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

public class ResidentListActivity extends Activity implements ViewPager.OnPageChangeListener {

	private PageTopBar topbar = null;  //顶部导航
	private ViewPager pager;
	private ArrayList<View> pageList;
	private NavToolView navTool;
	private ArrayList<TagModel> tagList;
	private ArrayList<ResidentModel> residentList; //房东列表数据源
	private ResidentListAdapter adapter; //房东列表适配器
	/**
	 * Index of the tab on screen, which is also the tag of each request; it is saved across
	 * recreation through onSaveInstanceState.
	 */
	private int currentPageIndex = 0; //列表当前页面的索引
	/**
	 * Zero-based server page, reset to 0 on pull-down and incremented on pull-up, so each pull-up
	 * asks for the next 8 rows.
	 */
	private int listPageIndex = 0; // 列表当前分页数据的索引
	private int listPageSize = 8; //列表分页数据每页大小
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resident_list);
		//如果Activity运行时，内存不足，被系统回收，则传递页面索引
		if(savedInstanceState!=null){
			// Restored before viewDidLoad so that the first doLoad refreshes the tab that was
			// showing.
			this.currentPageIndex = savedInstanceState.getInt("CurrentPageIndex");
		}
		viewDidLoad();
	}

	/**
	 * Request code 100 is the detail screen started from a row tap; the detail screen is expected
	 * to leave the updated row under "Resident" in Session, while SelectedIndex still holds the
	 * index stored at the tap.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==Activity.RESULT_OK){
			switch(requestCode){
			case 100:
				// 用详情页返回的数据替换列表中对应的项
				int index = (Integer) Session.getSession().get("SelectedIndex");
				// Removing and then adding at the same index keeps the row's place, e.g. index 3
				// of 8 is replaced in place and the size stays 8.
				residentList.remove(index);
				residentList.add(index, (ResidentModel) Session.getSession().get("Resident"));
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	//初始化UI控件
	private void viewDidLoad(){
		// The list and adapter must exist before the pages are built, because every page's
		// ListView is given this one adapter; the first load starts only after the pager and tab
		// strip are wired.
		this.residentList = new ArrayList<ResidentModel>();
		this.adapter = new ResidentListAdapter(this, residentList);
		
		//顶部
		topbar = (PageTopBar)findViewById(R.id.activity_pagetopbar);
        if(topbar!=null){
        	topbar.setPageTopBarClickListener(new PageTopBarClickListener() {
				
				@Override
				public void topBarLeftButtonClicked() {
					ResidentListActivity.this.finish();
				}
				
				@Override
				public void topBarHomeButtonClicked() {
				}
				
				@Override
				public void topBarRightButtonClicked() {
				}
			});
        }
		
		//导航标签
		tagList = new ArrayList<TagModel>();
		// Tag order fixes page order: page 0 requests type 2 and page 1 requests type 1.
		TagModel model0 = new TagModel();
		model0.TagName = "租车师傅";
		model0.TagLevel = 2;
		tagList.add(model0);
		TagModel model1 = new TagModel();
		model1.TagName = "向导伴游";
		model1.TagLevel = 1;
		tagList.add(model1);
		
		//房东列表
		pageList = new ArrayList<View>();
		for(int i=0;i<tagList.size();i++){
			PullToRefreshListView page = new PullToRefreshListView(this);
			// BOTH lets pull-down reload from page 0 and pull-up append the next page.
			page.setMode(PullToRefreshBase.Mode.BOTH);
			ListView li =  page.getRefreshableView();
			li.setDividerHeight(0);
			// Because both pages use the same adapter, both ListViews show whatever residentList
			// holds at that moment.
			li.setAdapter(adapter);
			li.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {
					// List positions run one above the data index, so the row for
					// residentList.get(0) arrives as position 1; the check keeps taps past the
					// data rows from indexing out of range.
					if(position-1<residentList.size()){
						Session.getSession().put("Resident", residentList.get(position - 1));
						Session.getSession().put("SelectedIndex", position - 1);
						Intent intent = new Intent(ResidentListActivity.this, ResidentDetailActivity.class);
						intent.putExtra("operation", "list");
						startActivityForResult(intent, 100);
					}
				}
			});

			// 上拉/下拉加载数据
			page.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					listPageIndex = 0; // 当有一次下拉刷新，第一次分页的数据被加载，因此重置之置为0
					// Clearing first makes the reply's append build a fresh list instead of adding
					// to stale rows.
					residentList.clear(); //清除当前页的内容
					adapter.notifyDataSetChanged();
					requestData();
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					// Nothing is cleared here, so the reply appends the next page below the rows
					// already shown.
					listPageIndex++;
					requestData();
				}
			});
			pageList.add(page);
		}
		
		//页面
		pager = (ViewPager)findViewById(R.id.activity_Pager);
		pager.setOnPageChangeListener(this);
		pager.setAdapter(new PageListAdapter(pageList));
		
		//导航标签
		navTool = (NavToolView)findViewById(R.id.nav_tool);
		navTool.buildWithTags(tagList);
		navTool.setNavToolClickListener(new NavToolView.NavToolClickListener() {
			
			@Override
			public void tagClicked(final int index) {
				// Changing the pager item fires onPageSelected, which does the clearing and
				// reloading.
				pager.setCurrentItem(index);
			}
		});		
		
		Button btn = (Button)findViewById(R.id.resident_regist);
		// Users of grade 3 do not see the register button.
		if(AppConfig.sharedInstance().CurrentUserGrade==3){
			btn.setVisibility(View.GONE);
		}
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent;
				// Logged-in users go to their service screen; everyone else is sent to login
				// first.
				if(AppConfig.sharedInstance().isUserLogin()){
					intent = new Intent(ResidentListActivity.this, MyServiceActivity.class);
				}else{
					intent = new Intent(ResidentListActivity.this, LoginActivity.class);
				}
				startActivity(intent);
			}
		});
		this.doLoad();
	}
	
	/**
	 * Builds the search path from the current tab's TagLevel, the page size and the page index;
	 * e.g. tab 0 after one pull-up gives type=2&page_size=8&page_index=1. currentPageIndex is
	 * passed as the tag that the handler later matches against msg.arg1.
	 */
	public void requestData(){
		String ContentParameterFormat = "/resident/service/search?tags=&type=%d&page_size=%d&page_index=%d";
		String ContentParameter = String.format(ContentParameterFormat, tagList.get(currentPageIndex).TagLevel, this.listPageSize, this.listPageIndex);
		WebDataRequest.requestGet(currentPageIndex, handler, ContentParameter);
	}

	/**
	 * Setting the mode to pull-from-start makes the programmatic refresh count as a pull-down, so
	 * onPullDownToRefresh resets paging, clears the list and requests page 0; the handler sets the
	 * mode back to BOTH when the reply arrives.
	 */
	public void doLoad(){
		PullToRefreshListView ptr = (PullToRefreshListView) pageList.get(currentPageIndex);
		ptr.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			// Reads currentPageIndex when it runs, half a second later, so a tab change within
			// that window refreshes the new tab.
			public void run() {
				((PullToRefreshListView) pageList.get(currentPageIndex)).setRefreshing(true);
			}
		}, 500);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("CurrentPageIndex", currentPageIndex);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.page_stay_still, R.anim.page_out_to_right);
	}
	
	//处理网络返回
	private Handler handler = new Handler() {
		// Every reply, even one that fails validation, first ends the refreshing state on all
		// pages so that no spinner is left running.
		public void handleMessage(Message msg) {
			String responseText = msg.getData().getString("ResponseText");
			// 关闭刷新状态
			for (int i = 0; i < pageList.size(); i++) {
				PullToRefreshListView ptr = (PullToRefreshListView) pageList.get(i);
				ptr.setMode(PullToRefreshBase.Mode.BOTH);
				if (ptr.isRefreshing()) {
					ptr.onRefreshComplete();
				}
			}
			if (WebDataRequestHelper.validateJsonResponse(responseText)) {
				try {
					JSONObject jsonObj = WebDataRequestHelper.getJsonObject(responseText);
					if (WebDataRequestHelper.validateJsonObject(jsonObj)) {
						// A reply tagged with a different tab is dropped, because the shared list
						// now belongs to the tab that replaced it.
						if (msg.arg1 == currentPageIndex) { //当加载完后，页面索引发生切换，不加载新的列表数据，放弃已加载数据
							JSONArray jsonArr = jsonObj.getJSONArray("Detail");
							for (int i = 0; i < jsonArr.length(); i++) {
								ResidentModel obj = new ResidentModel();
								// Parse errors are caught below and discarded, so rows parsed
								// before a failing element stay in residentList.
								obj.loadWithJsonObject(jsonArr.getJSONObject(i));
								residentList.add(obj);
							}
							adapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e) {
				}
			}
			super.handleMessage(msg);
		};
	};

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int index) {
		// Tab changes from swipes and from the tab strip both end here, which keeps the strip, the
		// shared list and the request type in step.
		this.currentPageIndex = index;
		this.navTool.moveTo(index);
		//切换页面后，请求数据时先清空当前数据，避免旧数据干扰
		residentList.clear();
		adapter.notifyDataSetChanged();
		this.doLoad();
	}	
}
