/*
 * Shows the user's travel reviews in a pull-to-refresh list. Half a second after the views are
 * built, the list is put into refreshing state, and its refresh listener calls loadData. loadData
 * empties reviewList and requests one fixed review query with code 100. The handler turns each
 * element of the response's Detail array into a ReviewModel and appends it to reviewList, the list
 * the adapter reads. A response the helper rejects as an object opens the login screen for result
 * 101, and a successful login reloads.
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
import com.prilavex.applogic.ReviewModel;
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

public class MyTravelsActivity extends Activity {

	private PageTopBar topbar;
	private PullToRefreshListView myListView;
	private MyTravelAdapter adapter;
	
	private ArrayList<ReviewModel> reviewList = new ArrayList<ReviewModel>();
	
	/**
	 * Created on the main thread, so reviewList and the adapter are changed only on that thread.
	 * The spinner is stopped before any check, so it also ends when the response is empty or
	 * invalid.
	 */
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			String res = msg.getData().getString("ResponseText");
			if (myListView.isRefreshing()) {
				myListView.onRefreshComplete();
			}
			if (WebDataRequestHelper.validateJsonResponse(res)) {
				try {
					JSONObject json = WebDataRequestHelper.getJsonObject(res);
					if (WebDataRequestHelper.validateJsonObject(json)) {
						// arg1 carries the code given to requestGet; 100 is the only code loadData
						// sends, so any other value falls through and adds nothing.
						switch (msg.arg1) {
						case 100:
						{
							JSONArray arr = json.getJSONArray("Detail");
							for (int i = 0; i < arr.length(); i++) {
								ReviewModel report = new ReviewModel();
								report.loadWithJsonObject(arr.getJSONObject(i));
								reviewList.add(report);
							}
							adapter.notifyDataSetChanged();
						}
							break;
						}
					}else {
						// not logged in: ask the user to log in, then reload
						Intent intent = new Intent(MyTravelsActivity.this, LoginActivity.class);
						startActivityForResult(intent, 101);
					}
				} catch (Exception e) {
				}
				
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_travels);
		viewDidLoad();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Reloads only for the login screen started with 101, and only when it reports success. A
		// cancelled login leaves the list empty, because loadData cleared it before the request.
		if (resultCode == RESULT_OK && requestCode == 101) {
			loadData();
		}
	}


	public void viewDidLoad(){
		
		topbar = (PageTopBar)findViewById(R.id.activitySetting_pagetopbar);
		
		topbar.setPageTopBarClickListener(new PageTopBarClickListener() {
			
			@Override
			public void topBarRightButtonClicked() {
				Intent intent = new Intent(MyTravelsActivity.this,
						EditMyTravelActivity.class);
				startActivity(intent);
			}
			
			@Override
			public void topBarLeftButtonClicked() {
				MyTravelsActivity.this.finish();
			}
			
			@Override
			public void topBarHomeButtonClicked() {
			}
		});
		
		adapter = new MyTravelAdapter(this, reviewList);
		myListView = (PullToRefreshListView)findViewById(R.id.myTravel_list);
		myListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		ListView lv = myListView.getRefreshableView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// the pull-to-refresh header takes position 0
				ReviewModel item = reviewList.get(pos - 1);
				// The chosen review is handed over through the shared Session under the key
				// Travel, not as an intent extra.
				Session.getSession().put("Travel", item);
				Intent intent = new Intent(MyTravelsActivity.this, TravelDetailActivity.class);
				startActivity(intent);
			}
		});
		lv.setAdapter(adapter);
		myListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData();
			}
		});
		// The first load is not a direct loadData call. After 500 ms the list is put into
		// refreshing state, which fires the refresh listener above.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				myListView.setRefreshing(true);
			}
		}, 500);
	}
	
	public void loadData(){
		// Clearing before the request means a pull-down replaces the rows rather than appending
		// duplicates. The adapter is told at once so it stops showing the old rows while the
		// request runs.
		reviewList.clear();
		adapter.notifyDataSetChanged();
		String url = "/review/comment/list?review_type=2&target_type=1&target_id=1";
		WebDataRequest.requestGet(100, handler, url);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.page_stay_still,R.anim.page_out_to_right);
	}
	
	
}
