/*
 * Two-tab offers screen inside a ViewPager: page 0 lists bulletins and page 1 lists coupons, each
 * in its own pull-to-refresh list. The tab bar and the pager are kept in step, and tagselected
 * holds the current page. Pulling down resets a tab and requests page 0; pulling up requests the
 * next page of six. Both requests share one handler, told apart by code 100 for coupons and 101
 * for bulletins, which appends the Detail array only while the matching tab is selected.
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
import android.widget.ListView;

import com.prilavex.AST_Taojing.R;
import com.prilavex.applogic.BulletinModel;
import com.prilavex.applogic.CouponModel;
import com.prilavex.applogic.TagModel;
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
import org.json.JSONException;
import org.json.JSONObject;

public class PreferentialActivity extends Activity implements
		ViewPager.OnPageChangeListener {

	private BulletinListAdapter bulletinAdapter;
	private CouponListAdapter couponAdapter;
	private ViewPager pager;
	private ArrayList<CouponModel> couponList = new ArrayList<CouponModel>();
	private ArrayList<BulletinModel> bulletinList = new ArrayList<BulletinModel>();
	/**
	 * Zero-based page numbers sent as page_index. A pull-down sets them to 0, and a pull-up
	 * recomputes them from the rows held.
	 */
	private int couponPageIndex = 0;
	private int bulletinPageIndex = 0;
	/**
	 * Rows per request, used both in the URLs and in the pull-up page arithmetic.
	 */
	private int listPageSize = 6;
	private NavToolView navTool;
	/**
	 * Index of the current pager page. It picks which list doLoad checks and which responses the
	 * handler keeps.
	 */
	private int tagselected = 0;
	/**
	 * Holds each page's PullToRefreshListView in tab order, so a pager index maps straight to its
	 * list.
	 */
	private ArrayList<View> pageList = new ArrayList<View>();

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String res = msg.getData().getString("ResponseText");
			// On any response, every page's spinner is stopped and its mode is put back to BOTH,
			// undoing the PULL_FROM_START that doLoad sets for the first load.
			for (int i = 0; i < pageList.size(); i++) {
				PullToRefreshListView listView = (PullToRefreshListView) pageList
						.get(i);
				listView.setMode(PullToRefreshBase.Mode.BOTH);
				if (listView.isRefreshing()) {
					listView.onRefreshComplete();
				}
			}

			if (WebDataRequestHelper.validateJsonResponse(res)) {
				try {
					JSONObject o = WebDataRequestHelper.getJsonObject(res);
					if (WebDataRequestHelper.validateJsonObject(o)) {
						switch (msg.arg1) {
						case 100: {
							// A coupon response that arrives after the user has switched to the
							// bulletin tab is discarded.
							if (tagselected == 1) {
								JSONArray arr = o.getJSONArray("Detail");
								for (int i = 0; i < arr.length(); i++) {
									CouponModel p = new CouponModel();
									p.loadWithJsonObject(arr.getJSONObject(i));
									couponList.add(p);
								}
								couponAdapter.notifyDataSetChanged();
							}
							break;
						}
						case 101: {
							if (tagselected == 0) {
								JSONArray arr = o.getJSONArray("Detail");
								for (int i = 0; i < arr.length(); i++) {
									BulletinModel p = new BulletinModel();
									p.loadWithJsonObject(arr.getJSONObject(i));
									bulletinList.add(p);
								}
								bulletinAdapter.notifyDataSetChanged();
							}
							break;
						}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferential);
		viewDidLoad();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void viewDidLoad() {
		PageTopBar topbar = (PageTopBar) findViewById(R.id.activity_pagetopbar);
		if (topbar != null) {
			topbar.setPageTopBarClickListener(new PageTopBarClickListener() {

				@Override
				public void topBarRightButtonClicked() {
				}

				@Override
				public void topBarLeftButtonClicked() {
					PreferentialActivity.this.finish();
				}

				@Override
				public void topBarHomeButtonClicked() {
				}
			});
		}

		ArrayList<TagModel> tmlist = new ArrayList<TagModel>();
		TagModel tm_bulletin = new TagModel();
		tm_bulletin.TagName = "优惠信息";
		tmlist.add(tm_bulletin);

		TagModel tm_coupon = new TagModel();
		tm_coupon.TagName = "优惠券";
		tmlist.add(tm_coupon);

		navTool = (NavToolView) findViewById(R.id.sectionType);
		navTool.buildWithTags(tmlist);
		navTool.setNavToolClickListener(new NavToolView.NavToolClickListener() {

			@Override
			public void tagClicked(int index) {
				// Changing the page fires onPageSelected, so tab taps and swipes share one path
				// for tagselected and the highlight.
				pager.setCurrentItem(index);
			}
		});

		// page 0 lists bulletins, page 1 lists coupons
		for (int i = 0; i < tmlist.size(); i++) {
			// Captured by the listeners below so each page knows whether it is the bulletin list
			// or the coupon list.
			final int index = i;

			PullToRefreshListView listPage = new PullToRefreshListView(this);
			listPage.setMode(PullToRefreshBase.Mode.BOTH);
			ListView listView = listPage.getRefreshableView();

			if (i == 0) {
				bulletinAdapter = new BulletinListAdapter(this, bulletinList);
				bulletinAdapter.type = 3;
				listView.setAdapter(bulletinAdapter);
			} else {
				couponAdapter = new CouponListAdapter(couponList, this);
				listView.setDividerHeight(0);
				listView.setAdapter(couponAdapter);
			}

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Position 0 is the pull-to-refresh header, so the first data row becomes
					// index 0. showDetail ignores indices past the end.
					showDetail(position - 1, index);
				}
			});

			listPage.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					if (index == 0) {
						// Index and list are reset before the request, so the response is appended
						// to an empty list as page 0.
						bulletinPageIndex = 0;
						bulletinList.clear();
						bulletinAdapter.notifyDataSetChanged();
						loadPreferInfo();
					} else {
						couponPageIndex = 0;
						couponList.clear();
						couponAdapter.notifyDataSetChanged();
						loadCouponPool();
					}
				}

				@Override
				public void onPullUpToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					if (index == 0) {
						// Pull-up asks for the page after the rows shown, so a page whose
						// response was dropped or failed is asked for again.
						bulletinPageIndex = (bulletinList.size() + listPageSize - 1) / listPageSize;
						loadPreferInfo();
					} else {
						// Rounds up. With 6 rows per page, 12 coupons give (12 + 5) / 6 = 2, and
						// an empty list gives 0.
						couponPageIndex = (couponList.size() + listPageSize - 1) / listPageSize;
						loadCouponPool();
					}
				}

			});

			pageList.add(listPage);
		}

		pager = (ViewPager) findViewById(R.id.activity_Pager);
		pager.setOnPageChangeListener(this);
		pager.setAdapter(new PageListAdapter(pageList));

		// Starts the first load for page 0, since tagselected begins at 0.
		doLoad();
	}

	public void doLoad() {
		// Loads only a tab whose list is empty, so switching back to a tab that already has rows
		// keeps them without a new request.
		if ((tagselected == 0 && bulletinList.size() == 0)
				|| (tagselected == 1 && couponList.size() == 0)) {
			((PullToRefreshListView) pageList.get(tagselected))
					.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			// After 500 ms the selected page is put into refreshing state, which runs its
			// pull-down listener. tagselected is read again at that moment, so the page refreshed
			// is whichever one is selected by then.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					PullToRefreshListView listPage = (PullToRefreshListView) pageList
							.get(tagselected);
					listPage.setRefreshing(true);
				}
			}, 500);
		}
	}

	public void loadCouponPool() {
		String url = String.format(
				"/coupon/pool/search?tags=&order_by=0&page_size=%d&page_index=%d",
				listPageSize, couponPageIndex);
		// Code 100 routes this response to the handler's coupon branch; loadPreferInfo uses 101
		// for bulletins.
		WebDataRequest.requestGet(100, handler, url);
	}

	public void loadPreferInfo() {
		String url = String.format(
				"/bulletin/search?type=3&page_size=%d&page_index=%d",
				listPageSize, bulletinPageIndex);
		WebDataRequest.requestGet(101, handler, url);
	}

	public void showDetail(int index, int type) {
		if (type == 0) {
			if (index < bulletinList.size()) {
				BulletinModel item = bulletinList.get(index);
				Session.getSession().put("Bulletin", item);
				Intent intent = new Intent(this, BulletinDetailActivity.class);
				startActivity(intent);
			}
		} else if (type == 1) {
			if (index < couponList.size()) {
				CouponModel coupon = couponList.get(index);
				Session.getSession().put("Coupon", coupon);
				Intent intent = new Intent(this, CouponDetailActivity.class);
				// Coupons open with the role extra set to user; the bulletin path passes no
				// extras.
				intent.putExtra("role", "user");
				startActivity(intent);
				overridePendingTransition(R.anim.page_in_from_right,
						R.anim.page_stay_still);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.page_stay_still,
				R.anim.page_out_to_right);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// tagselected must change before doLoad, which checks and refreshes the newly selected
		// page.
		tagselected = position;
		doLoad();
		navTool.moveTo(position);
	}

}
