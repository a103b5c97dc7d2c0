/*
 * Shows the merchants the user administers in a paged pull-to-refresh list, with buttons to add a
 * new merchant or claim an existing one. A pull down resets the page and clears the list, and a
 * pull up moves to the next page. requestData sends a GET tagged 100, and handler appends each
 * merchant. A reply whose JSON object fails validation sends the user to login with code 200. On
 * return, doLoad runs again if AppConfig reports a CurrentUserGrade above 0; otherwise the screen
 * closes. Rows open merchant detail with code 102 through Session, and an OK result replaces that
 * row.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.FavoriteRepository;
import com.prilavex.applogic.MerchantModel;
import com.prilavex.uihelper.AppConfig;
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

public class MyStoreActivity extends Activity implements View.OnClickListener {
	private ArrayList<MerchantModel> merchantList;
	private MerchantListAdapter adapter;
	private PullToRefreshListView myListView;
	/**
	 * Zero-based page number: reset by a pull down and advanced by a pull up. With 20 per page,
	 * index 1 covers merchants 21 to 40.
	 */
	private int listPageIndex = 0;
	private int listPageSize = 20;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mystore);
		
		viewDidLoad();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 102) {
				// The stored index has already been adjusted for the header row, so it addresses
				// merchantList directly.
				int selectedIndex = (Integer)Session.getSession().get("SelectedIndex");
				merchantList.remove(selectedIndex);
				merchantList.add(selectedIndex,(MerchantModel)Session.getSession().get("Merchant"));
				// The adapter is pointed back at merchantList, the same list given to its
				// constructor, before the change is announced.
				adapter.datasource = merchantList;
				adapter.notifyDataSetChanged();
			}
			if (requestCode == 200) {
				// A logged-in user with grade 0 or less is sent out of this screen instead of
				// seeing the list.
				if (AppConfig.sharedInstance().CurrentUserGrade > 0) {
					doLoad();
				} else {
					finish();
				}
			}
		}
	}
	public void viewDidLoad(){
		PageTopBar topBar = (PageTopBar) findViewById(R.id.activity_pagetopbar);
		if (topBar != null) {
			topBar.setPageTopBarClickListener(new PageTopBarClickListener() {
				
				@Override
				public void topBarRightButtonClicked() {
					// Clears entry 1 of FavoriteRepository and empties the visible list locally;
					// no server request is made here.
					FavoriteRepository.clearObject(1);
					merchantList.clear();
					adapter.notifyDataSetChanged();
				}
				
				@Override
				public void topBarLeftButtonClicked() {
					finish();
				}
				
				@Override
				public void topBarHomeButtonClicked() {
					AppStripHelper.goHome(MyStoreActivity.this, true);
				}
			});
		}
		merchantList = new ArrayList<MerchantModel>();
		adapter = new MerchantListAdapter(merchantList,this);
		topBar.setBarTitle("我的商铺");
		
		myListView = (PullToRefreshListView) findViewById(R.id.mySotre_listView);
		myListView.setMode(PullToRefreshBase.Mode.BOTH);
		ListView listView = myListView.getRefreshableView();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the pull-to-refresh header occupies the first position
				int index = position - 1;
				if (index < merchantList.size()) {
					MerchantModel merchant =  merchantList.get(index);
					Session.getSession().put("Merchant", merchant);
					// Both Session values are read back in onActivityResult when code 102 returns
					// OK.
					Session.getSession().put("SelectedIndex",index);
					Intent intent = new Intent(MyStoreActivity.this,
							MerchantDetailActivity.class);
					intent.putExtra("operation", "manage");
					startActivityForResult(intent, 102);
				}
				
			}
		});
		
		myListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Clearing before the request matters because the handler only appends rows.
				listPageIndex = 0;
				merchantList.clear();
				adapter.notifyDataSetChanged();
				requestData();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				listPageIndex++;
				requestData();
			}
			
		});
		doLoad();
	}
	
	public void requestData(){
		// keywords is always empty and order_by is 0. Page 1 gives
		// "/merchant/admin/list?keywords=&page_size=20&page_index=1&order_by=0".
		String requestUrl = String.format("/merchant/admin/list?keywords=&page_size=%d&page_index=%d&order_by=0", listPageSize,listPageIndex);
		WebDataRequest.requestGet(100, handler, requestUrl);
	}
	
	public void doLoad() {
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.activity_selections);
		// The add and claim bar is shown and wired here rather than in viewDidLoad, so it appears
		// only after a load is started. Re-running doLoad replaces the click listeners instead of
		// adding to them.
		linearLayout.setVisibility(View.VISIBLE);
		
		Button addStore = (Button) findViewById(R.id.myStore_addStore);
		addStore.setOnClickListener(this);
		Button claimStore = (Button) findViewById(R.id.myStore_claimStore);
		claimStore.setOnClickListener(this);
		
		Handler handler = new Handler();
		// After 500 ms, setRefreshing(true) fires the refresh listener set in viewDidLoad, which
		// requests the data.
		handler.postDelayed(new Runnable(){

			@Override
			public void run() {
				myListView.setRefreshing(true);
			}
			
		}, 500);
	}
	
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String responseText = data.getString("ResponseText");
			
			// The refresh state is ended before validation, so a rejected reply still stops the
			// indicator.
			if (myListView.isRefreshing()) {
				myListView.onRefreshComplete();
			}
			
			if (WebDataRequestHelper.validateJsonResponse(responseText)) {
				try {
					
					JSONObject json = WebDataRequestHelper.getJsonObject(responseText);
					if (WebDataRequestHelper.validateJsonObject(json)) {
						if (msg.arg1 == 100) {
							JSONArray array = json.getJSONArray("Detail");
							for (int i = 0; i < array.length(); i++) {
								MerchantModel merchant = new MerchantModel();
								merchant.loadWithJsonObject(array.getJSONObject(i));
								merchantList.add(merchant);
							}
							adapter.notifyDataSetChanged();
						}
						
					} else {
						Intent it = new Intent(MyStoreActivity.this,
								LoginActivity.class);
						// Request code 200 is handled in onActivityResult, which reloads or
						// finishes depending on the user's grade.
						startActivityForResult(it, 200);
					}
				} catch(Exception e) {}
			}
			super.handleMessage(msg);
		}
		
	};
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.page_stay_still, R.anim.page_out_to_right);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		// The clicked view's id picks the target screen and the "operation" extra. Any other id
		// leaves intent null and nothing starts.
		switch (v.getId()) {
		case R.id.myStore_addStore:
			intent = new Intent(this, EditMerchantActivity.class);
			intent.putExtra("operation", "add");
			break;
		case R.id.myStore_claimStore:
			intent = new Intent(this,
					MerchantConditionListActivity.class);
			intent.putExtra("operation", "ClaimStore");
			break;
		default:
			break;
		}
		if (intent != null) {
			// Neither screen is started for a result, so a merchant added or claimed there appears
			// only after the next refresh.
			startActivity(intent);
			// The entry animation mirrors the slide-out used in finish.
			overridePendingTransition(R.anim.page_in_from_right,
					R.anim.page_stay_still);
		}
		
	}

}
