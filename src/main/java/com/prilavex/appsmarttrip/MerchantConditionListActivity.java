/*
 * Lists merchants page by page, in one of several modes named by the "operation" extra: claiming a
 * store through a keyword search, or browsing recommended merchants filtered by a fixed set of
 * tags. The mode sets the title in viewDidLoad and the query in loadData, and it is kept across
 * recreation through the instance state. Pulling down resets to page 0 and clears the list,
 * pulling up asks for the next page, and the handler appends every reply. Tapping a row puts that
 * merchant into the Session under "Merchant" and opens MerchantDetailActivity, flagged for
 * claiming when in store-claim mode.
 */
package com.prilavex.appsmarttrip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.MerchantModel;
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

public class MerchantConditionListActivity extends Activity {
	/**
	 * The mode string must be non-null before viewDidLoad runs, because viewDidLoad and loadData
	 * call equals on it.
	 */
	private String operation;
	private EditText searchText;
	private PullToRefreshListView myListView;
	private MerchantListAdapter adapter;
	private ArrayList<MerchantModel> merchantList;

	/**
	 * The zero-based page number sent as page_index. Pull-down resets it to 0, and pull-up
	 * increments it before the request is sent.
	 */
	private int listPageIndex = 0;
	private int listPageSize = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant_condition_list);

		// A value restored from saved state takes precedence over the intent extra. Note that the
		// saved-state key "Operation" differs from the intent key "operation".
		if (savedInstanceState != null) {
			this.operation = savedInstanceState.getString("Operation");
		} else {
			this.operation = this.getIntent().getStringExtra("operation");
		}

		viewDidLoad();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("Operation", operation);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.page_stay_still, R.anim.page_out_to_right);
	}

	public void viewDidLoad() {
		PageTopBar topBar = (PageTopBar) findViewById(R.id.activity_pagetopbar);
		if (topBar != null) {
			topBar.setPageTopBarClickListener(new PageTopBarClickListener() {
				@Override
				public void topBarLeftButtonClicked() {
					MerchantConditionListActivity.this.finish();
				}

				@Override
				public void topBarHomeButtonClicked() {
					AppStripHelper.goHome(MerchantConditionListActivity.this, true);
				}

				@Override
				public void topBarRightButtonClicked() {
				}
			});
		}

		// Only store-claim mode shows the search field. In every other mode searchText stays null,
		// and loadData checks for that.
		if (operation.equals("ClaimStore")) {
			topBar.setBarTitle("认领店铺");

			searchText = (EditText) findViewById(R.id.activityMerchantList_searchTxt);
			searchText.setVisibility(View.VISIBLE);
			searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// IME_NULL covers an Enter key press, and the other two constants are the soft
					// keyboard's search and done actions. Returning false still lets the editor
					// run its default handling.
					if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH
							|| actionId == EditorInfo.IME_ACTION_DONE) {
						doLoad();

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
					return false;
				}
			});
		} else if (operation.equals("RecommendAccommdation")) {
			topBar.setBarTitle("推荐住宿");
		} else if (operation.equals("RecommendRestaurant")) {
			topBar.setBarTitle("推荐美食");
		} else if (operation.equals("RecommendShopping")) {
			topBar.setBarTitle("推荐购物");
		} else if (operation.equals("RecommendMore")) {
			topBar.setBarTitle("更多推荐");
		}

		// The adapter and the activity share this list instance. The handler appends to it and
		// pull-down clears it, so it must not be replaced with a new list.
		merchantList = new ArrayList<MerchantModel>();
		adapter = new MerchantListAdapter(merchantList, this);

		myListView = (PullToRefreshListView) findViewById(R.id.mySotre_listView);
		// BOTH enables both gestures: pull-down for a reset and pull-up for the next page.
		myListView.setMode(PullToRefreshBase.Mode.BOTH);

		ListView listView = myListView.getRefreshableView();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the pull-to-refresh header
				int selectedIndex = position - 1;
				// Positions past the end of the loaded merchants are ignored.
				if (selectedIndex < MerchantConditionListActivity.this.merchantList.size()) {
					// The detail screen gets the selected merchant from the Session, not from the
					// intent.
					Session.getSession().put("Merchant", merchantList.get(selectedIndex));

					Intent intent = new Intent(MerchantConditionListActivity.this, MerchantDetailActivity.class);
					if (MerchantConditionListActivity.this.operation.equals("ClaimStore")) {
						intent.putExtra("operation", "claim");
					}

					MerchantConditionListActivity.this.startActivity(intent);
					MerchantConditionListActivity.this.overridePendingTransition(R.anim.page_in_from_right, R.anim.page_stay_still);
				}
			}
		});

		myListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The emptied list is shown right away, before the page-0 request is sent.
				MerchantConditionListActivity.this.listPageIndex = 0;
				MerchantConditionListActivity.this.merchantList.clear();
				MerchantConditionListActivity.this.adapter.notifyDataSetChanged();
				MerchantConditionListActivity.this.loadData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				MerchantConditionListActivity.this.listPageIndex++;
				MerchantConditionListActivity.this.loadData();
			}
		});

		doLoad();
	}

	private void loadData() {
		// Store claiming sends no tags and recommend_only=false. Each recommend mode sends a fixed
		// tag string for its category with recommend_only=true, and an unrecognized mode sends
		// empty tags with recommend_only=true.
		String tags = "";
		boolean isRecommended;
		if (operation.equals("ClaimStore")) {
			isRecommended = false;
		} else {
			if (operation.equals("RecommendAccommdation")) {
				tags = "住宿";
			} else if (operation.equals("RecommendRestaurant")) {
				tags = "餐饮";
			} else if (operation.equals("RecommendShopping")) {
				tags = "农产品";
			} else if (operation.equals("RecommendMore")) {
				tags = "娱乐,游玩,交通";
			}
			isRecommended = true;
		}

		// the search box only exists for store claiming
		String keywords = searchText != null ? Uri.encode(searchText.getText().toString()) : "";
		String query = "/merchant/search?tags=%s&keywords=%s&recommend_only=%s&order_by=0&last_item_id=0&page_size=%d&page_index=%d";
		// For a claim search on the first page, the query ends with
		// recommend_only=false&order_by=0&last_item_id=0&page_size=10&page_index=0. Tags are
		// inserted without encoding, unlike keywords.
		query = String.format(query, tags, keywords, isRecommended, listPageSize, listPageIndex);
		// Code 100 is the only operation code the handler acts on.
		WebDataRequest.requestGet(100, handler, query);
	}

	private void doLoad() {
		// Loading goes through the list's refresh state rather than calling loadData directly, so
		// it runs the pull-down listener: the page resets to 0 and the list is cleared before the
		// request. This applies to both the first load and every search.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				myListView.setRefreshing(true);
			}
		}, 500);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String responseText = data.getString("ResponseText");
			// The refresh indicator is ended for every reply, valid or not, so that pulling works
			// again.
			if (myListView.isRefreshing()) {
				myListView.onRefreshComplete();
			}

			if (WebDataRequestHelper.validateJsonResponse(responseText)) {
				try {
					JSONObject json = WebDataRequestHelper.getJsonObject(responseText);
					if (WebDataRequestHelper.validateJsonObject(json)) {
						int operation = msg.arg1;
						// msg.what must also be 0. A reply with any other value is skipped without
						// changing the list.
						if (operation == 100 && msg.what == 0) {
							// Replies only ever append: pull-down has already cleared the list,
							// and pull-up results go after the existing rows.
							JSONArray array = json.getJSONArray("Detail");
							for (int index = 0; index < array.length(); index++) {
								MerchantModel model = new MerchantModel();
								model.loadWithJsonObject(array.getJSONObject(index));
								merchantList.add(model);
							}

							adapter.notifyDataSetChanged();
						}
					} else {
						// A reply that parses but fails validateJsonObject opens LoginActivity,
						// and this screen does not wait for its result.
						Intent intent = new Intent(MerchantConditionListActivity.this, LoginActivity.class);
						MerchantConditionListActivity.this.startActivity(intent);
					}
				} catch (Exception e) {
				}
			}

			super.handleMessage(msg);
		}
	};
}
