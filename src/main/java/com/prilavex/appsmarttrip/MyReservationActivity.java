/*
 * Shows the current user's reservations, filtered by the status passed in the launching intent, in
 * a pull-to-refresh list that pages through the server. A pull down resets the page index and
 * clears the list, and a pull up moves to the next page. Both call requstData, which sends a GET
 * tagged 1000 whose reply comes back through handler. The handler stops the refresh animation and
 * appends the parsed reservations. When the JSON object fails validation it opens the login screen
 * with request code 200, and a successful return from there reloads through doLoad.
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
import com.prilavex.applogic.ReservationModel;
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

public class MyReservationActivity extends Activity {

	/**
	 * Reservation status filter read from the intent extra "status" (0 when absent) and sent
	 * unchanged as the status query parameter.
	 */
	private int status;
	private ArrayList<ReservationModel> reservationList;
	private ReservationListAdapter adapter;
	private PullToRefreshListView myListView;
	/**
	 * Zero-based page number: reset to 0 by a pull down and incremented by a pull up, so with a
	 * page size of 10, index 2 asks for the third block of ten.
	 */
	private int listPageIndex = 0;
	private int listPageSize = 10;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_reservation);
		
		Intent intent = getIntent();
		status = intent.getIntExtra("status", 0);
		
		// Runs after setContentView because viewDidLoad looks up views from that layout.
		viewDidLoad();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	public void viewDidLoad(){
		PageTopBar topBar = (PageTopBar) findViewById(R.id.activity_pagetopbar);
		if (topBar != null) {
			topBar.setPageTopBarClickListener(new PageTopBarClickListener() {
				
				@Override
				public void topBarRightButtonClicked() {
					
				}
				
				@Override
				public void topBarLeftButtonClicked() {
					finish();
				}
				
				@Override
				public void topBarHomeButtonClicked() {
					AppStripHelper.goHome(MyReservationActivity.this, true);
				}
			});
		}
		
		reservationList = new ArrayList<ReservationModel>();
		adapter = new ReservationListAdapter(this, reservationList);
		
		myListView = (PullToRefreshListView) findViewById(R.id.reservation_listView);
		myListView.setMode(PullToRefreshBase.Mode.BOTH);
		ListView listView = myListView.getRefreshableView();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the pull-to-refresh header occupies the first position
				int index = position - 1;
				// Taps on positions beyond the loaded reservations are ignored.
				if (index < reservationList.size()) {
					ReservationModel reservation = reservationList.get(index);
					
					// The reservation object is handed over through Session under the key
					// "Reservation" instead of as an intent extra.
					Session.getSession().put("Reservation", reservation);
					Intent intent = new Intent(MyReservationActivity.this, ReservationDetailActivity.class);
					startActivity(intent);
				}
				
			}
		});
		
		myListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				listPageIndex = 0;
				// The list is emptied before the request because the handler only appends; without
				// this, page 0 would be added after the old rows.
				reservationList.clear();
				adapter.notifyDataSetChanged();
				requstData();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// The handler appends this page after the rows already shown.
				listPageIndex++;
				requstData();
			}
			
		});
		doLoad();
	}
	
	public void requstData(){
		// For example, status 2 on page 1 gives
		// "/reservation/list/byuser?status=2&page_size=10&page_index=1".
		String requestUrl = String.format("/reservation/list/byuser?status=%d&page_size=%d&page_index=%d", status, listPageSize,listPageIndex);
		// The tag 1000 is what handleMessage checks in msg.arg1 before treating the reply as a
		// reservation page.
		WebDataRequest.requestGet(1000, handler, requestUrl);
	}
	
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String responseText = data.getString("ResponseText");
			
			// The refresh indicator is stopped before any validation, so the list stops spinning
			// even when the reply is rejected.
			if (myListView.isRefreshing()) {
				myListView.onRefreshComplete();
			}
			
			if (WebDataRequestHelper.validateJsonResponse(responseText)) {
				try {
					
					JSONObject json = WebDataRequestHelper.getJsonObject(responseText);
					if (WebDataRequestHelper.validateJsonObject(json)) {
						if (msg.arg1 == 1000) {
							JSONArray array = json.getJSONArray("Detail");
							// Loop indices are offset by the current row count, and i - start
							// walks the array from 0. With 10 rows shown and 4 received, i runs 10
							// to 13 and reads array entries 0 to 3.
							int start = reservationList.size();
							
							for (int i =start; i < array.length() + start; i++) {
								ReservationModel reservation = new ReservationModel();
								reservation.loadWithJsonObject(array.getJSONObject(i - start));
								// Entries whose TargetId is 0 or less are skipped, so a page can
								// add fewer rows than the server returned.
								if (reservation.TargetId > 0) {
									reservationList.add(reservation);
								}
							}
							adapter.notifyDataSetChanged();
						}
						
					} else {
						// A reply that parses but fails validateJsonObject is treated as needing a
						// login. Request code 200 is matched in onActivityResult.
						Intent it = new Intent(MyReservationActivity.this, LoginActivity.class);
						startActivityForResult(it,200);
					}
				} catch(Exception e) {}
			}
			super.handleMessage(msg);
		}
		
	};
	
	public void doLoad() {
		// After 500 ms, setRefreshing(true) puts the list into refreshing state, which fires the
		// refresh listener set above. The first load and the reload after login therefore take the
		// same path as a manual pull.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){

			@Override
			public void run() {
				myListView.setRefreshing(true);
			}
			
		}, 500);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the login request reloads; any other result leaves the
		// list as it is.
		if (resultCode == RESULT_OK && requestCode == 200) {
			doLoad();
		}
	}
	@Override
	protected void onResume() {
		
		super.onResume();
	}
	@Override
	public void finish() {
		super.finish();
		// The slide-out animation is applied on every finish, including the top bar's back button.
		overridePendingTransition(R.anim.page_stay_still, R.anim.page_out_to_right);
	} 

}
